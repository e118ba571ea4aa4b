/*
 * Lets the user choose which installed apps bypass the VPN. The stored selection and the app list
 * are read on a single background worker, then turned into one checkbox per app on the UI thread.
 * The set of checked extra packages lives in `extras`, which only UI-thread code changes; saving
 * hands the worker a copy of it. Because there is one worker thread, a save queued after the load
 * always runs after that load finishes.
 */
package com.obrerex.outsideworld;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DirectAppsActivity extends Activity {
    /**
     * A single thread runs load and save tasks one at a time, in the order they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds only user-chosen extras: the WeChat default is shown checked but never added here.
     */
    private final Set<String> extras = new TreeSet<>();
    private UiKit ui;
    private LinearLayout list;
    private TextView message;
    private Button save;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        ui = new UiKit(this);
        LinearLayout root = ui.vertical();
        root.setBackgroundColor(UiKit.BACKGROUND);
        ui.applySafeArea(root, 0, 4, 0, 20);
        root.addView(ui.header("直连应用设置", true));

        ScrollView scroller = new ScrollView(this);
        list = ui.vertical();
        list.setPadding(ui.dp(18), ui.dp(12), ui.dp(18), ui.dp(12));
        scroller.addView(list);
        root.addView(scroller, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout footer = ui.vertical();
        footer.setPadding(ui.dp(18), 0, ui.dp(18), 0);
        message = ui.text("正在读取本机应用…", 13, UiKit.MUTED, false);
        footer.addView(message);
        save = ui.primaryButton("保存设置");
        // Stays disabled until the load has filled `extras` with the stored selection, so saving
        // cannot write a set that has not been loaded yet.
        save.setEnabled(false);
        footer.addView(save);
        save.setOnClickListener(v -> save());
        root.addView(footer);
        setContentView(root);
        load();
    }

    private void load() {
        // If either read throws, no checkboxes are built and the failure branch runs instead.
        worker.execute(() -> {
            try {
                Set<String> selected = DirectApps.load(this);
                List<DirectApps.Choice> choices = DirectApps.choices(this);
                runOnUiThread(() -> {
                    // The activity may have closed while the worker ran, so no views are touched
                    // after destruction.
                    if (isDestroyed()) return;
                    extras.clear();
                    extras.addAll(selected);
                    list.removeAllViews();
                    TextView notice = ui.text("微信默认使用原网络。其他应用可勾选；未选应用继续走 VPN。不支持浏览器、系统或共享身份应用。只在本机保存，不上传应用清单。", 14, UiKit.MUTED, false);
                    list.addView(notice);
                    // The packages the running service actually excludes. Each row uses this to
                    // show whether the choice is in effect now or only after reconnecting.
                    Set<String> actualExclusions = EzaiVpnService.directAppsSnapshot();
                    for (DirectApps.Choice choice : choices) {
                        CheckBox box = new CheckBox(this);
                        box.setTextColor(UiKit.INK);
                        box.setTextSize(15);
                        boolean wechat = choice.pkg.equals(DirectApps.WECHAT);
                        String appliedState;
                        if (actualExclusions.contains(choice.pkg)) {
                            appliedState = "系统已排除 VPN（不是流量测试）";
                        } else {
                            appliedState = "重新连接后应用";
                        }
                        box.setText(choice.label + (wechat ? "（默认）" : "") + "\n"
                                + choice.pkg + "\n"
                                + (choice.eligible ? appliedState : "当前不生效"));
                        box.setMinHeight(ui.dp(72));
                        box.setPadding(0, ui.dp(8), 0, ui.dp(8));
                        box.setChecked(wechat || extras.contains(choice.pkg));
                        // Ineligible apps stay enabled only while selected, so they can be unchecked.
                        box.setEnabled(!wechat && (choice.eligible
                                || extras.contains(choice.pkg)));
                        box.setOnCheckedChangeListener((v, checked) -> {
                            // Setting the box back to false runs this listener again with checked
                            // false, which removes nothing and writes the unsaved notice. The
                            // outer call then overwrites it, so the limit message is what stays on
                            // screen.
                            if (checked && extras.size() >= DirectApps.MAX_EXTRA) {
                                box.setChecked(false);
                                message.setText("最多选择32个额外应用");
                                return;
                            }
                            if (checked) {
                                extras.add(choice.pkg);
                            } else {
                                extras.remove(choice.pkg);
                            }
                            message.setText("修改尚未保存；保存后需断开并重新连接。");
                        });
                        list.addView(box);
                    }
                    message.setText("设置在下次连接时生效。应用内打开的网页也属于该应用；外部浏览器不会随之放行。");
                    // The lockdown warning replaces the general hint and is only checked on
                    // Android 10 and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            && EzaiVpnService.lockdownSnapshot()) {
                        message.setText("系统已开启“封锁未使用 VPN 的连接”，直连应用可能无法联网。不会自动关闭该保护。");
                    }
                    save.setEnabled(true);
                });
            } catch (Exception failure) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    message.setText("无法读取设置。可恢复默认后重新选择；现有连接不受影响。");
                    Button reset = ui.primaryButton("恢复默认设置");
                    // Saves an empty extra set and goes through the same save path and messages as
                    // the normal button.
                    reset.setOnClickListener(v -> { extras.clear(); save(); });
                    list.addView(reset);
                });
            }
        });
    }

    private void save() {
        // Both the success and failure callbacks re-enable the button, so a second save cannot be
        // queued while one is pending.
        save.setEnabled(false);
        // The copy is taken on the UI thread, so the worker never reads `extras` while the user
        // keeps toggling boxes.
        Set<String> pending = new TreeSet<>(extras);
        worker.execute(() -> {
            try {
                DirectApps.save(this, pending);
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    message.setText("已保存。请回首页断开后重新连接，再重开所选应用。");
                    message.setTextColor(UiKit.BLUE);
                    save.setEnabled(true);
                });
            } catch (Exception failure) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    message.setText("保存失败，未更改当前连接。请重新选择应用。");
                    message.setTextColor(Color.RED);
                    save.setEnabled(true);
                });
            }
        });
    }

    @Override
    protected void onDestroy() { worker.shutdownNow(); super.onDestroy(); }
}
