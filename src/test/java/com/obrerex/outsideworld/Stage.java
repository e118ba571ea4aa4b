package com.obrerex.outsideworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.Backend;
import standin.ShadowAndroidbridge;
import standin.ShadowVpnService;

/** Test helpers: the backend stand-in on loopback, waiting on background work, reading a screen. */
final class Stage {
    private Stage() {}

    /** The device: the app installed with a signing certificate; the backend stand-in; the settings. */
    static Backend backend() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.pm.SigningInfo signing = new android.content.pm.SigningInfo();
        shadowOf(signing).setSignatures(new android.content.pm.Signature[]{
                new android.content.pm.Signature("0a0b0c0d0e0f".getBytes())});
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;
        android.net.ConnectivityManager network = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities internet = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), internet);
        java.lang.reflect.Field session = SupportAccess.class.getDeclaredField("session");
        session.setAccessible(true);
        session.set(null, null);
        Backend backend = new Backend().start();
        System.setProperty(ShadowAndroidbridge.BOOTSTRAP, backend.url());
        System.setProperty(EzaiVpnService.PROBE_BASE, backend.url());
        return backend;
    }

    /** Gives the stored account time through an invitation code set on the backend, as the app redeems one. */
    static void giveTime(Backend backend, android.content.Context context, int minutes) throws Exception {
        backend.addInvitationCode("TIME" + minutes, minutes);
        org.json.JSONObject registration = RegistrationStore.refresh(context);
        androidbridge.Androidbridge.redeemInvitation(registration.getString("invitation_token"), "TIME" + minutes,
                RegistrationStore.trustDirectory(context));
        RegistrationStore.refresh(context);
    }

    /** The diagnostic log on disk. */
    static String log(android.content.Context context) {
        try {
            return new String(java.nio.file.Files.readAllBytes(
                    new java.io.File(DiagnosticLogs.directory(context), "client.log").toPath()), "UTF-8");
        } catch (java.io.IOException missing) {
            return "";
        }
    }

    /** The app's start: MainActivity after its first registration; its one notification request is taken. */
    static MainActivity main() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> !screen(main).contains("正在安全登记"));
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        return main;
    }

    /** Taps 连接, gives consent if asked and runs the service that MainActivity started. */
    static ServiceController<EzaiVpnService> connect(MainActivity activity) {
        tap(activity, "连接");
        org.robolectric.shadows.ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        if (consent != null) {
            ShadowVpnService.giveConsent();
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        }
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(EzaiVpnService.ACTION_START, start.getAction());
        return Robolectric.buildService(EzaiVpnService.class, start).create().startCommand(0, 1);
    }

    /** Taps the card or button and opens the screen that it started. */
    static <T extends Activity> T open(Activity from, String text, Class<T> screen) {
        tap(from, text);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static EditText input(Activity activity) {
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof EditText) return (EditText) view;
        }
        return null;
    }

    /** The view and all below it, in drawing order. */
    private static List<View> views(View view) {
        List<View> result = new ArrayList<>();
        result.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) result.addAll(views(((ViewGroup) view).getChildAt(i)));
        }
        return result;
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting");
            Thread.sleep(20);
        }
    }

    static List<String> texts(View root) {
        List<String> result = new ArrayList<>();
        for (View view : views(root)) {
            if (view instanceof TextView) result.add(((TextView) view).getText().toString());
        }
        return result;
    }

    /** The resource ids that the shown images were made from. */
    static List<Integer> images(View root) {
        List<Integer> result = new ArrayList<>();
        for (View view : views(root)) {
            if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
                result.add(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId());
            }
        }
        return result;
    }

    static String screen(android.app.Activity activity) {
        return String.join("\n", texts(activity.getWindow().getDecorView()));
    }

    /** The first text view that shows exactly this text. */
    static TextView find(View root, String text) {
        for (View view : views(root)) {
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        }
        return null;
    }

    /** Clicks the nearest clickable view that holds the text, as a person's tap would. */
    static void tap(android.app.Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) fail("no view shows " + text + " in\n" + screen(activity));
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }
}
