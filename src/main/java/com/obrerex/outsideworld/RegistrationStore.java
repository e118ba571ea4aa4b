/*
 * Keeps the device's registration as raw JSON in a private SharedPreferences file and refreshes it
 * through the androidbridge bridge. refresh builds a hashed device identity, calls register up to
 * three times while the failures look transient, then stores the response with its save time,
 * directory source and sequence. load and recentBilling read the stored copy back, and
 * recentBilling does so only within ten minutes of saving. countdown turns the stored expiry_time
 * into a remaining-time label.
 */
package com.obrerex.outsideworld;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;

import androidbridge.Androidbridge;
import androidbridge.RegistrationResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class RegistrationStore {
    static final String PREFS = "outside_world";
    /**
     * 10 × 60 × 1000 = 600,000 ms, the reuse window checked in recentBilling.
     */
    private static final long BILLING_TOKEN_REUSE_MS = 10L * 60L * 1000L;

    private RegistrationStore() {}

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when nothing is stored or the stored text is not valid JSON, so callers must
     * handle null.
     */
    static JSONObject load(Context context) {
        String text = preferences(context).getString("registration", "");
        if (text.isEmpty()) return null;
        try { return new JSONObject(text); } catch (Exception ignored) { return null; }
    }

    /**
     * This same path is passed as the trust directory to every bridge call here and in
     * SupportAccess.
     */
    static String trustDirectory(Context context) {
        return new File(context.getFilesDir(), "trust").getAbsolutePath();
    }

    static JSONObject recentBilling(Context context, JSONObject registration) {
        if (registration == null || registration.optString("billing_token", "").isEmpty()) return null;
        // A missing timestamp reads as 0 and is rejected, as is a save time later than now.
        long savedAt = preferences(context).getLong("registration_saved_at_ms", 0L);
        long now = System.currentTimeMillis();
        // Only reuse a billing token saved within the last ten minutes.
        if (savedAt <= 0L || now < savedAt || now - savedAt > BILLING_TOKEN_REUSE_MS) return null;
        return registration;
    }

    /**
     * synchronized so two threads never register at the same time.
     */
    static synchronized JSONObject refresh(Context context) throws Exception {
        SharedPreferences preferences = preferences(context);
        // registered_once is written only after a successful register, so a failed first attempt
        // keeps passing firstLaunch as true.
        boolean firstInstall = !preferences.getBoolean("registered_once", false);
        RegistrationResult result = registerWithTransientRetries(context, deviceIdentity(context), firstInstall);
        // The JSON is parsed before anything is saved, so an unparseable response throws and
        // leaves the stored registration unchanged.
        JSONObject response = new JSONObject(result.getJSON());
        preferences.edit()
                .putBoolean("registered_once", true)
                .putString("registration", result.getJSON())
                .putLong("registration_saved_at_ms", System.currentTimeMillis())
                .putString("directory_source", result.getSource())
                .putLong("directory_sequence", result.getSequence())
                .apply();
        return response;
    }

    private static RegistrationResult registerWithTransientRetries(Context context, String deviceIdentity,
            boolean firstLaunch) throws Exception {
        Exception first = null;
        // Attempt 0 failing transiently sleeps 700 ms, and attempt 1 sleeps 1,400 ms. Attempt 2
        // rethrows its own error. A non-transient error is rethrown at once.
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                return Androidbridge.register(deviceIdentity, "Android-" + Build.MODEL,
                        Build.MANUFACTURER, trustDirectory(context), firstLaunch);
            } catch (Exception error) {
                if (first == null) first = error;
                if (!isTransientRegistrationFailure(error) || attempt == 2) throw error;
                long delay = attempt == 0 ? 700L : 1_400L;
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException interruption) {
                    Thread.currentThread().interrupt();
                    // On interruption the interrupt flag is restored and the first error is thrown
                    // instead of retrying.
                    throw first;
                }
            }
        }
        throw first == null ? new Exception("账户状态暂时未取得") : first;
    }

    /**
     * Result is "android-" plus the lowercase hex SHA-256 of a fixed prefix, the ANDROID_ID (empty
     * if null) and the first signing certificate. That gives 8 + 64 = 72 characters, stable for
     * the same ANDROID_ID and signing key.
     */
    private static String deviceIdentity(Context context) throws Exception {
        String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Signature[] signatures;
        // From API 28 signingInfo is used in place of the deprecated signatures field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            signatures = info.signingInfo.getApkContentsSigners();
        } else {
            @SuppressWarnings("deprecation")
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            signatures = info.signatures;
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update("ezai-android-v1\0".getBytes(StandardCharsets.UTF_8));
        digest.update((androidID == null ? "" : androidID).getBytes(StandardCharsets.UTF_8));
        // With no signers, the hash covers only the prefix and ANDROID_ID.
        if (signatures.length > 0) digest.update(signatures[0].toByteArray());
        StringBuilder value = new StringBuilder("android-");
        for (byte item : digest.digest()) value.append(String.format(Locale.ROOT, "%02x", item));
        return value.toString();
    }

    /**
     * Decides by substring match on the lowercased messages of the whole cause chain. For example,
     * a cause reading "i/o timeout" matches "timeout" and is retried.
     */
    private static boolean isTransientRegistrationFailure(Exception error) {
        String text = errorChain(error).toLowerCase(Locale.ROOT);
        return text.contains("registration request")
                || text.contains("connection reset")
                || text.contains("timeout")
                || text.contains("timed out")
                || text.contains("network")
                || text.contains("eof")
                || text.contains("deadline exceeded")
                || text.contains("unable to resolve host")
                || text.contains("all bootstrap mirrors failed");
    }

    private static String errorChain(Throwable error) {
        StringBuilder value = new StringBuilder();
        for (Throwable cursor = error; cursor != null; cursor = cursor.getCause()) {
            // Null messages are skipped, and each kept message is preceded by a space.
            if (cursor.getMessage() != null) value.append(' ').append(cursor.getMessage());
        }
        return value.toString();
    }

    /**
     * Values below 10,000,000,000 are treated as seconds, so 5,000 becomes 5,000,000 ms. Larger
     * values pass through as milliseconds, and zero or negative means no expiry.
     */
    static long expiryMillis(long expiryTime) {
        if (expiryTime <= 0) return 0L;
        return expiryTime < 10_000_000_000L ? expiryTime * 1_000L : expiryTime;
    }

    /**
     * Separate labels cover a null registration, no expiry and a time already past; otherwise the
     * largest fitting unit is shown.
     */
    static String countdown(JSONObject registration) {
        if (registration == null) return "尚未登记";
        long expiry = expiryMillis(registration.optLong("expiry_time", 0L));
        if (expiry <= 0L) return "不限时";
        long remaining = expiry - System.currentTimeMillis();
        if (remaining <= 0L) return "已到期";
        long minute = 60_000L, hour = 60L * minute, day = 24L * hour;
        // Rounds up to whole units. 90,000 ms gives (90,000 + 59,999) / 60,000 = 2 minutes, and 25
        // hours left gives 2 days.
        if (remaining < hour) return "剩余 " + Math.max(1L, (remaining + minute - 1L) / minute) + " 分钟";
        if (remaining < day) return "剩余 " + Math.max(1L, (remaining + hour - 1L) / hour) + " 小时";
        return "剩余 " + Math.max(1L, (remaining + day - 1L) / day) + " 天";
    }
}
