/*
 * Maintains a user-chosen list of extra app packages, stored as a JSON array in private
 * preferences. That list is joined with the fixed WECHAT package and handed one package at a time
 * to an Excluder. save checks the list and each installed package before writing, and load rereads
 * and rechecks the stored text. choices builds the picker from launcher apps plus saved and WECHAT
 * entries, and apply yields the set actually excluded. Eligibility is re-tested through eligible
 * and browsers at each step, because install state can change between saving and applying.
 */
package com.obrerex.outsideworld;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Process;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;

final class DirectApps {
    private DirectApps() {}

    static final String WECHAT = "com.tencent.mm";
    /**
     * Cap on extra packages, enforced on save and load; WECHAT is not counted in it.
     */
    static final int MAX_EXTRA = 32;
    private static final String PREFS = "direct-apps-v1";
    private static final String KEY = "extra-packages";

    /**
     * Rejects the whole set on the first bad entry and returns a sorted copy. Each name needs two
     * or more dot-separated parts, each starting with a letter: a.b passes, while ab and a.1b
     * fail. WECHAT is refused here because requested always adds it.
     */
    static Set<String> validate(Set<String> extras) {
        if (extras == null || extras.size() > MAX_EXTRA)
            throw new IllegalArgumentException("最多选择32个额外应用");
        Set<String> checked = new TreeSet<>();
        for (String pkg : extras) {
            if (pkg == null || pkg.length() > 180 || !pkg.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")
                    || pkg.startsWith("com.obrerex.") || pkg.equals(WECHAT))
                throw new IllegalArgumentException("应用标识无效或已在默认列表");
            checked.add(pkg);
        }
        return checked;
    }

    static Set<String> load(Context context) throws Exception {
        // Missing data reads as an empty array and so yields an empty set.
        String raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "[]");
        // The length cap bounds what is parsed. Non-string entries, duplicates or more than 32
        // entries reject the whole stored value, so choices and apply keep throwing until it is
        // replaced.
        if (raw == null || raw.length() > 8192) throw new IllegalArgumentException("直连设置无效，请恢复默认");
        JSONArray array = new JSONArray(raw);
        if (array.length() > MAX_EXTRA) throw new IllegalArgumentException("直连设置数量无效");
        Set<String> result = new TreeSet<>();
        for (int i = 0; i < array.length(); i++) {
            Object item = array.get(i);
            if (!(item instanceof String) || !result.add((String) item))
                throw new IllegalArgumentException("直连设置无效");
        }
        return validate(result);
    }

    static Set<String> requested(Set<String> extras) {
        // The result is sorted and always contains WECHAT.
        Set<String> selected = new TreeSet<>(validate(extras));
        selected.add(WECHAT);
        return selected;
    }

    /**
     * Union of a fixed list of browser packages and every package whose activity answers a
     * browsable web view intent; eligible refuses all of them.
     */
    static Set<String> browsers(Context context) {
        Set<String> result = new HashSet<>(Arrays.asList("com.android.chrome", "org.mozilla.firefox",
                "com.microsoft.emmx", "com.android.browser", "com.sec.android.app.sbrowser",
                "com.tencent.mtt", "com.UCMobile", "com.quark.browser"));
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.invalid/"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        for (ResolveInfo r : context.getPackageManager().queryIntentActivities(web, 0)) {
            if (r.activityInfo != null) result.add(r.activityInfo.packageName);
        }
        return result;
    }

    /**
     * Eligible means enabled, an application uid other than this app's, not com.obrerex.*, not a
     * browser and no shared user id. System or updated system apps are refused, except WECHAT.
     */
    static boolean eligible(Context context, PackageInfo info, Set<String> browsers) {
        ApplicationInfo app = info.applicationInfo;
        if (app == null || !app.enabled || app.uid < Process.FIRST_APPLICATION_UID
                || app.uid == Process.myUid()
                || info.packageName.equals(context.getPackageName())
                || info.packageName.startsWith("com.obrerex.")
                || browsers.contains(info.packageName)
                || info.sharedUserId != null) return false;
        if (!WECHAT.equals(info.packageName)
                && (app.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
            return false;
        }
        // The uid must map to this package alone; a null result or one listing several packages
        // fails.
        String[] peers = context.getPackageManager().getPackagesForUid(app.uid);
        return peers != null && peers.length == 1 && info.packageName.equals(peers[0]);
    }

    static void save(Context context, Set<String> extras) throws Exception {
        // Validation and eligibility failures throw before anything is written.
        Set<String> checked = validate(extras);
        Set<String> browsers = browsers(context);
        for (String pkg : checked) {
            try {
                if (!eligible(context, context.getPackageManager().getPackageInfo(pkg, 0), browsers))
                    throw new IllegalArgumentException("不能放行浏览器、系统或共享身份应用");
            } catch (PackageManager.NameNotFoundException missing) {
                // 应用已卸载：跳过检查，应用设置时会被忽略。
            }
        }
        // commit writes synchronously and returns false on failure, which becomes an exception so
        // the caller knows the new list was not stored.
        if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY, new JSONArray(new ArrayList<>(checked)).toString()).commit())
            throw new IllegalStateException("保存失败，原设置未应用");
    }

    static List<Choice> choices(Context context) throws Exception {
        Set<String> selected = load(context);
        // Candidates are the saved extras, every launcher app and WECHAT, de-duplicated and
        // sorted.
        Set<String> packages = new TreeSet<>(selected);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo r : context.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (r.activityInfo != null) packages.add(r.activityInfo.packageName);
        }
        packages.add(WECHAT);
        Set<String> browsers = browsers(context);
        List<Choice> out = new ArrayList<>();
        for (String pkg : packages) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(pkg, 0);
                // Eligible packages get their real label and can be picked. An ineligible package
                // is listed only if saved or WECHAT, with a status label and eligible false, so a
                // saved entry stays visible and can be removed.
                if (eligible(context, info, browsers)) {
                    out.add(new Choice(pkg, String.valueOf(context.getPackageManager()
                            .getApplicationLabel(info.applicationInfo)), true));
                } else if (selected.contains(pkg) || WECHAT.equals(pkg)) {
                    out.add(new Choice(pkg, WECHAT.equals(pkg)
                            ? "微信（当前系统不支持安全排除）" : "不支持安全排除，可取消选择", false));
                }
            } catch (PackageManager.NameNotFoundException missing) {
                // Uninstalled packages follow the same rule: only saved entries and WECHAT appear,
                // with a status label.
                if (selected.contains(pkg) || WECHAT.equals(pkg))
                    out.add(new Choice(pkg, WECHAT.equals(pkg) ? "微信（尚未安装）" : "应用已卸载", false));
            }
        }
        // WECHAT always sorts first; the rest compare by label ignoring case.
        Collections.sort(out, (a, b) -> a.pkg.equals(WECHAT) ? b.pkg.equals(WECHAT) ? 0 : -1
                : b.pkg.equals(WECHAT) ? 1 : a.label.compareToIgnoreCase(b.label));
        return out;
    }

    /**
     * Eligibility is checked again here because packages may have been installed, changed or
     * removed since save. Only packages the excluder accepted are returned. An exception other
     * than a missing package stops the loop and propagates, with earlier packages already
     * excluded.
     */
    static Set<String> apply(Context context, Excluder excluder) throws Exception {
        Set<String> applied = new TreeSet<>();
        Set<String> browsers = browsers(context);
        for (String pkg : requested(load(context))) {
            try {
                if (!eligible(context, context.getPackageManager().getPackageInfo(pkg, 0), browsers)) continue;
                excluder.exclude(pkg);
                applied.add(pkg);
            } catch (PackageManager.NameNotFoundException ignored) {}
        }
        return applied;
    }

    interface Excluder { void exclude(String pkg) throws Exception; }

    /**
     * One picker row; when eligible is false the label is a status message, not the app's name.
     */
    static final class Choice {
        final String pkg;
        final String label;
        final boolean eligible;

        Choice(String pkg, String label, boolean eligible) {
            this.pkg = pkg;
            this.label = label;
            this.eligible = eligible;
        }
    }
}
