/*
 * Shows a live status list for the VPN tunnel: state, connection duration, protection note and
 * client version. A main-thread Handler reruns render every second while the activity is started.
 * Each tick reads a fresh snapshot from EzaiVpnService and rebuilds all four rows from scratch.
 */
package com.obrerex.outsideworld;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

/** Native, lightweight live details for the current VPN tunnel. */
public final class ConnectionDetailsActivity extends Activity {

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself after each render, giving a one-second refresh loop that lasts until onStop
     * removes it.
     */
    private final Runnable updater = new Runnable() {
        @Override public void run() {
            render();
            handler.postDelayed(this, 1_000);
        }
    };
    private UiKit ui;
    private LinearLayout content;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ui = new UiKit(this);
        buildInterface();
    }

    @Override protected void onStart() {
        super.onStart();
        // Posting rather than calling render directly runs the first frame on the next loop pass.
        // This pairs with onStop so ticks stop while the screen is hidden.
        handler.post(updater);
    }

    @Override protected void onStop() {
        handler.removeCallbacks(updater);
        super.onStop();
    }

    private void buildInterface() {
        LinearLayout outer = ui.vertical();
        outer.setBackgroundColor(UiKit.BACKGROUND);
        ui.applySafeArea(outer, 0, 4, 0, 20);
        outer.addView(ui.header("连接详情", true));
        ScrollView scroll = new ScrollView(this);
        content = ui.vertical();
        content.setPadding(ui.dp(18), ui.dp(16), ui.dp(18), ui.dp(18));
        scroll.addView(content);
        outer.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(outer);
    }

    private void render() {
        EzaiVpnService.RuntimeSnapshot status = EzaiVpnService.runtimeSnapshot();
        // Only the exact state "connected" counts. A null or any other state shows as
        // disconnected.
        boolean connected = "connected".equals(status.state);
        // Clearing first keeps the list at four rows even though it is rebuilt every tick.
        content.removeAllViews();
        addRow("连接状态", connected ? "已连接" : "未连接",
                connected ? Color.rgb(22, 163, 74) : UiKit.MUTED);
        addRow("连接时长", connected ?
                duration(System.currentTimeMillis() - status.connectedSinceMs) : "—", UiKit.INK);
        addRow("网络保护", connected ? "安全连接正在保护网络流量" : "连接后启用", UiKit.INK);
        addRow("客户端版本", BuildConfig.VERSION_NAME, UiKit.INK);
    }

    private void addRow(String title, String value, int valueColor) {
        LinearLayout row = ui.vertical();
        row.setPadding(ui.dp(18), ui.dp(16), ui.dp(18), ui.dp(16));
        row.setBackground(ui.outlined(Color.WHITE, Color.rgb(230, 235, 245), 16));
        TextView titleView = ui.text(title, 13, UiKit.MUTED, false);
        TextView valueView = ui.text(value, 17, valueColor, true);
        valueView.setPadding(0, ui.dp(6), 0, 0);
        row.addView(titleView);
        row.addView(valueView);
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parameters.bottomMargin = ui.dp(10);
        content.addView(row, parameters);
    }

    private static String duration(long milliseconds) {
        // A negative span, such as when the clock reads earlier than connectedSinceMs, shows a
        // dash.
        if (milliseconds < 0) return "—";
        long seconds = milliseconds / 1_000;
        // Hours are not wrapped at 24: 3,725,000 ms is 3725 s and gives 01:02:05, while 90,000 s
        // gives 25:00:00. The fixed locale keeps the format independent of the device default.
        return String.format(Locale.CHINA, "%02d:%02d:%02d",
                seconds / 3_600, (seconds % 3_600) / 60, seconds % 60);
    }
}
