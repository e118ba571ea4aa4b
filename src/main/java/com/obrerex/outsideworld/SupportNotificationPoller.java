/*
 * Watches the support conversation in the background and posts a notification when a new staff
 * reply arrives. start launches pollLoop on one worker thread. Each pass loads the registration,
 * asks SupportAccess for messages past a stored sequence cursor, and writes the cursor and the
 * newest staff sequence to the registration preferences. The screens read the same preferences
 * through hasUnread and move the read mark forward through markReadThrough. Both sides announce
 * changes with a broadcast limited to this package, and the first pass for each identity only sets
 * a baseline.
 */
package com.obrerex.outsideworld;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class SupportNotificationPoller {
    private static final String CHANNEL_ID = "ezai_support_messages";
    private static final int NOTIFICATION_ID = 1002;
    private static final String PREF_IDENTITY = "support_notification_identity";
    private static final String PREF_SEQUENCE = "support_notification_sequence";
    private static final String PREF_STAFF_SEQUENCE = "support_notification_staff_sequence";
    private static final String PREF_READ_STAFF_SEQUENCE = "support_notification_read_staff_sequence";
    private static final String PREF_BASELINED = "support_notification_baselined";
    static final String ACTION_UNREAD_CHANGED = "com.obrerex.outsideworld.SUPPORT_UNREAD_CHANGED";

    private final Context context;
    /**
     * stop's shutdownNow interrupts this thread; pause keeps the interrupt set, and the loop then
     * ends because running is false.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile boolean running;

    SupportNotificationPoller(Context context) {
        // Keeps the application context, so the long-running loop holds no reference to the
        // caller's activity.
        this.context = context.getApplicationContext();
    }

    synchronized void start() {
        // Repeated start calls are ignored while running, so only one loop is queued.
        if (running) return;
        running = true;
        createChannel();
        executor.execute(this::pollLoop);
    }

    synchronized void stop() {
        running = false;
        executor.shutdownNow();
    }

    private void pollLoop() {
        while (running) {
            try {
                JSONObject registration = RegistrationStore.load(context);
                // Without a registration or an activation code, the loop waits 10 s and checks
                // again.
                if (registration == null) { pause(10_000L); continue; }
                String identity = registration.optString("activation_code", "");
                if (identity.isEmpty()) { pause(10_000L); continue; }

                SharedPreferences preferences = RegistrationStore.preferences(context);
                // A different activation code identifies a new customer.
                // Start that customer with a fresh baseline so stored sequence
                // numbers never carry across identities.
                if (!identity.equals(preferences.getString(PREF_IDENTITY, ""))) {
                    preferences.edit()
                            .putString(PREF_IDENTITY, identity)
                            .putBoolean(PREF_BASELINED, false)
                            .putLong(PREF_SEQUENCE, 0L)
                            .putLong(PREF_STAFF_SEQUENCE, 0L)
                            .putLong(PREF_READ_STAFF_SEQUENCE, 0L).apply();
                }
                boolean baselined = preferences.getBoolean(PREF_BASELINED, false);
                long after = preferences.getLong(PREF_SEQUENCE, 0L);

                // Old server history never becomes a notification. The first
                // poll only establishes the newest sequence; later polls alert
                // for messages that arrive after that baseline.
                String response = SupportAccess.messages(context, after, baselined ? 20 : 0);
                // Read after the request, so a reply marked read while it ran is not taken as new.
                long previousStaffSequence = preferences.getLong(PREF_STAFF_SEQUENCE, 0L);
                JSONArray messages = new JSONObject(response).optJSONArray("messages");
                long newest = after;
                long newestStaffSequence = previousStaffSequence;
                if (messages != null) {
                    // Only sequences above the current cursor advance it, so
                    // the cursor never moves backward.
                    for (int index = 0; index < messages.length(); index++) {
                        JSONObject message = messages.optJSONObject(index);
                        if (message == null) continue;
                        long sequence = message.optLong("sequence", 0L);
                        // Anything at or below the cursor is skipped, and any author other than
                        // customer, compared without regard to case, counts as staff. Example:
                        // cursor 5 with messages 6 by customer, 7 by staff and a repeated 7 leaves
                        // newest 7 and staff sequence 7.
                        if (sequence <= newest) continue;
                        newest = sequence;
                        if (!"customer".equalsIgnoreCase(message.optString("author", ""))) {
                            newestStaffSequence = Math.max(newestStaffSequence, sequence);
                        }
                    }
                }
                // No alert on the baseline pass, even when staff messages were found.
                boolean staffReply = baselined && newestStaffSequence > previousStaffSequence;
                SharedPreferences.Editor update = preferences
                        .edit()
                        .putBoolean(PREF_BASELINED, true)
                        .putLong(PREF_SEQUENCE, newest)
                        .putLong(PREF_STAFF_SEQUENCE, newestStaffSequence);
                // On the baseline pass the read mark jumps to the newest staff sequence, so
                // history is never counted as unread.
                if (!baselined) {
                    update.putLong(PREF_READ_STAFF_SEQUENCE, newestStaffSequence);
                }
                update.apply();
                // The broadcast goes out even if stop ran meanwhile, but the notification is
                // posted only while still running.
                if (staffReply) signalUnreadChanged(context);
                if (staffReply && running) notifyReply();
                pause(1_000L);
            } catch (Exception ignored) {
                // A failure before the preferences update leaves the cursor unchanged; either way
                // the next attempt waits 10 s.
                pause(10_000L);
            }
        }
    }

    private void createChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "客服消息", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("收到新的客服回复时提醒");
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * Every reply reuses NOTIFICATION_ID, so a newer alert replaces the previous one. NEW_TASK is
     * needed because the intent starts from the application context, and SINGLE_TOP with CLEAR_TOP
     * brings an existing SupportActivity forward instead of stacking another.
     */
    private void notifyReply() {
        Intent open = new Intent(context, SupportActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(
                context, 1, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setContentTitle("外面的世界")
                .setContentText("客服回复了您的消息")
                .setSmallIcon(R.drawable.ic_stat_vpn)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build();
        context.getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification);
    }

    /**
     * Unread means the newest staff sequence seen is above the read mark; both are 0 after an
     * identity change, which reads as no unread.
     */
    static boolean hasUnread(Context context) {
        SharedPreferences preferences = RegistrationStore.preferences(context);
        return preferences.getLong(PREF_STAFF_SEQUENCE, 0L)
                > preferences.getLong(PREF_READ_STAFF_SEQUENCE, 0L);
    }

    /**
     * Raises the read mark and, if needed, the newest staff sequence, so the read mark never ends
     * above it. Example: with latest 12 and read 8, marking 10 stores read 10 and keeps latest 12,
     * so the notification stays. Marking 15 then stores 15 for both and cancels it. Values at or
     * below the current read mark change nothing and send no broadcast.
     */
    static void markReadThrough(Context context, long staffSequence) {
        if (staffSequence <= 0L) return;
        SharedPreferences preferences = RegistrationStore.preferences(context);
        long latest = preferences.getLong(PREF_STAFF_SEQUENCE, 0L);
        long previousRead = preferences.getLong(PREF_READ_STAFF_SEQUENCE, 0L);
        long newLatest = Math.max(latest, staffSequence);
        long newRead = Math.max(previousRead, staffSequence);
        if (newRead <= previousRead) return;
        preferences.edit()
                .putLong(PREF_STAFF_SEQUENCE, newLatest)
                .putLong(PREF_READ_STAFF_SEQUENCE, newRead).apply();
        if (newRead >= newLatest) {
            context.getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
        }
        signalUnreadChanged(context);
    }

    private static void signalUnreadChanged(Context context) {
        // setPackage limits delivery to receivers in this app.
        context.sendBroadcast(new Intent(ACTION_UNREAD_CHANGED).setPackage(context.getPackageName()));
    }

    private void pause(long milliseconds) {
        // Restores the interrupt flag so the interrupt from stop is not lost.
        try { Thread.sleep(milliseconds); } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }
}
