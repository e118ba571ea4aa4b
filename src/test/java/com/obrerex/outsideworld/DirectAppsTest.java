/*
 * Robolectric tests for the choice of apps that bypass the VPN. install() registers launcher apps
 * in the shadow package manager, and the screen is reached through MainActivity, then
 * OtherActivity, then DirectAppsActivity. The tests cover the cap of 32 extra packages, saving to
 * the "direct-apps-v1" preferences, the order of disallowed applications at connect, and rejection
 * of bad chosen or stored values and of ineligible packages.
 */
package com.obrerex.outsideworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.CheckBox;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.Backend;
import standin.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class DirectAppsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Backend backend;
    /**
     * Each install takes the next uid starting from 10100, so every package normally has a uid of
     * its own; the eligibility test lowers it to 1000.
     */
    private int uid = 10_100;

    @Before public void setUp() throws Exception { backend = Stage.backend(); }
    @After public void tearDown() { backend.stop(); }

    /** Installs a launcher app on the Robolectric device. */
    private PackageInfo install(String pkg, int flags, String sharedUserId, boolean browser) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.sharedUserId = sharedUserId;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.name = pkg.substring(pkg.lastIndexOf('.') + 1);
        info.applicationInfo.nonLocalizedLabel = info.applicationInfo.name;
        info.applicationInfo.uid = uid++;
        info.applicationInfo.flags = flags;
        info.applicationInfo.enabled = true;
        shadowOf(context.getPackageManager()).installPackage(info);
        shadowOf(context.getPackageManager()).setPackagesForUid(info.applicationInfo.uid, pkg);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, launcher);
        if (browser) {
            IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
            web.addCategory(Intent.CATEGORY_BROWSABLE);
            web.addCategory(Intent.CATEGORY_DEFAULT);
            web.addDataScheme("https");
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, web);
        }
        return info;
    }

    /**
     * Waits until the save button is present and the loading text is gone, so the app list has
     * finished loading.
     */
    private DirectAppsActivity openScreen(MainActivity main) throws InterruptedException {
        OtherActivity other = Stage.open(main, "其他", OtherActivity.class);
        DirectAppsActivity screen = Stage.open(other, "直连应用设置", DirectAppsActivity.class);
        Stage.await(() -> Stage.screen(screen).contains("保存设置") && !Stage.screen(screen).contains("正在读取本机应用"));
        return screen;
    }

    /**
     * Matches a checkbox whose text contains the package name on a line of its own, and returns
     * null when none matches.
     */
    private CheckBox box(DirectAppsActivity screen, String pkg) {
        for (String text : Stage.texts(screen.getWindow().getDecorView())) {
            if (text.contains("\n" + pkg + "\n")) return (CheckBox) Stage.find(screen.getWindow().getDecorView(), text);
        }
        return null;
    }

    @Test
    public void choicesAreSavedCappedAndExcludedAtConnect() throws Exception {
        // The install list holds the DirectApps.WECHAT package, 33 ordinary apps (one more than
        // the cap), a browser, a system app and a shared-user-id app.
        install(DirectApps.WECHAT, 0, null, false);
        for (int i = 0; i < 33; i++) install(String.format("com.example.app%02d", i), 0, null, false);
        install("org.example.browser", 0, null, true);
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM, null, false);
        install("com.example.shared", 0, "com.example.team", false);
        MainActivity main = Stage.main();
        DirectAppsActivity screen = openScreen(main);
        CheckBox wechat = box(screen, DirectApps.WECHAT);
        // The built-in package is listed as checked and cannot be unticked.
        assertTrue(wechat.isChecked() && !wechat.isEnabled());
        String shown = Stage.screen(screen);
        // All 33 ordinary apps are listed, while the browser, the system app and the
        // shared-user-id app are left out.
        assertTrue(shown.contains("com.example.app32"));
        assertFalse(shown.contains("browser") || shown.contains("system") || shown.contains("shared"));

        // Ticking all 33 in order leaves the 33rd unticked and shows the cap message, because only
        // 32 extras are allowed.
        for (int i = 0; i < 33; i++) box(screen, String.format("com.example.app%02d", i)).performClick();
        assertFalse(box(screen, "com.example.app32").isChecked());
        assertTrue(Stage.screen(screen).contains("最多选择32个额外应用"));
        // Unticking app02 through app31 leaves only app00 and app01 selected.
        for (int i = 2; i < 32; i++) box(screen, String.format("com.example.app%02d", i)).performClick();
        Stage.tap(screen, "保存设置");
        Stage.await(() -> Stage.screen(screen).contains("已保存"));
        // The saved set holds only the extras; the built-in package is not stored.
        assertEquals(Set.of("com.example.app00", "com.example.app01"), DirectApps.load(context));
        // A freshly opened list marks a saved choice as taking effect after the next reconnect.
        assertTrue(box(openScreen(main), "com.example.app00").getText().toString().endsWith("重新连接后应用"));

        // Grants 30 minutes of time so that connecting is allowed.
        Stage.giveTime(backend, context, 30);
        ServiceController<EzaiVpnService> service = Stage.connect(main);
        Stage.await(() -> "connected".equals(EzaiVpnService.runtimeSnapshot().state));
        // The established VPN builder disallows the saved extras first and the built-in package
        // last.
        assertEquals(List.of("com.example.app00", "com.example.app01", DirectApps.WECHAT),
                ShadowVpnServiceBuilder.established.disallowedApplications);
        // While connected, a chosen app's entry says the system excludes it from the VPN.
        assertTrue(box(openScreen(main), "com.example.app01").getText().toString().endsWith("系统已排除 VPN（不是流量测试）"));
        // Sends ACTION_STOP through the service controller before destroying the service.
        service.withIntent(new Intent(context, EzaiVpnService.class).setAction(EzaiVpnService.ACTION_STOP)).startCommand(0, 2);
        service.destroy();
    }

    @Test
    public void aCorruptValueOffersTheDefault() throws Exception {
        // "[1]" is a JSON array whose element is a number, not a package name; the screen still
        // opens, and restoring the default saves an empty set.
        context.getSharedPreferences("direct-apps-v1", Context.MODE_PRIVATE).edit().putString("extra-packages", "[1]").commit();
        DirectAppsActivity screen = openScreen(Stage.main());
        Stage.tap(screen, "恢复默认设置");
        Stage.await(() -> Stage.screen(screen).contains("已保存"));
        assertTrue(DirectApps.load(context).isEmpty());
    }

    @Test
    public void validateAndLoadRefuseBadValues() throws Exception {
        Set<String> many = new TreeSet<>();
        for (int i = 0; i < 33; i++) many.add("com.example.app" + i);
        // validate must throw IllegalArgumentException for 33 names, "abc", "a.1b", a name under
        // com.obrerex, and the built-in package.
        for (Set<String> bad : List.of(many, Set.of("abc"), Set.of("a.1b"), Set.of("com.obrerex.other"), Set.of(DirectApps.WECHAT))) {
            try {
                DirectApps.validate(bad);
                fail(bad.toString());
            } catch (IllegalArgumentException expected) {
            }
        }
        assertEquals(Set.of("a.b"), DirectApps.validate(Set.of("a.b")));
        // load must throw for a duplicate entry, a non-string element or an invalid name, instead
        // of dropping the bad entry.
        for (String stored : new String[]{"[\"a.b\",\"a.b\"]", "[\"a.b\",2]", "[\"abc\"]"}) {
            context.getSharedPreferences("direct-apps-v1", Context.MODE_PRIVATE).edit().putString("extra-packages", stored).commit();
            try {
                DirectApps.load(context);
                fail(stored);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void eligibleRefusesSystemSharedBrowserAndMultiPackageUids() {
        Set<String> browsers = Set.of("org.example.browser");
        // A plain launcher app passes, and the built-in package passes even with FLAG_SYSTEM set.
        assertTrue(DirectApps.eligible(context, install("com.example.plain", 0, null, false), browsers));
        // Apps with FLAG_UPDATED_SYSTEM_APP, a sharedUserId or a name in the browsers set are
        // refused.
        assertTrue(DirectApps.eligible(context, install(DirectApps.WECHAT, ApplicationInfo.FLAG_SYSTEM, null, false), browsers));
        assertFalse(DirectApps.eligible(context, install("com.example.system", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, null, false), browsers));
        assertFalse(DirectApps.eligible(context, install("com.example.shared", 0, "team", false), browsers));
        assertFalse(DirectApps.eligible(context, install("org.example.browser", 0, null, false), browsers));
        PackageInfo peers = install("com.example.peers", 0, null, false);
        shadowOf(context.getPackageManager()).setPackagesForUid(peers.applicationInfo.uid, "com.example.peers", "com.example.other");
        // Refused because its uid maps to two packages.
        assertFalse(DirectApps.eligible(context, peers, browsers));
        // A package whose uid is 1000 is refused.
        uid = 1_000;
        assertFalse(DirectApps.eligible(context, install("com.example.core", 0, null, false), browsers));
    }
}
