/*
 * Builds a menu screen entirely in code: a header, then a padded body holding two tappable cards,
 * one opening ConnectionDetailsActivity and one opening DirectAppsActivity. Every view comes from
 * a UiKit helper bound to this activity. The tree is attached with setContentView only after both
 * cards are added.
 */
package com.obrerex.outsideworld;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public final class OtherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiKit ui = new UiKit(this);
        LinearLayout root = ui.vertical(); root.setBackgroundColor(UiKit.BACKGROUND); ui.applySafeArea(root, 0, 4, 0, 20);
        root.addView(ui.header("其他", true));
        LinearLayout body = ui.vertical(); body.setPadding(ui.dp(18), ui.dp(16), ui.dp(18), ui.dp(18));
        LinearLayout details = ui.actionCard(android.R.drawable.ic_menu_info_details, UiKit.PURPLE, "连接详情", ui.text("查看当前连接信息", 12, UiKit.MUTED, false));
        // Each card spans the full width and is only as tall as its content. The explicit intent
        // starts exactly the named activity in this package.
        details.setOnClickListener(v -> startActivity(new Intent(this, ConnectionDetailsActivity.class))); body.addView(details, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout apps = ui.actionCard(android.R.drawable.ic_menu_manage, UiKit.BLUE, "直连应用设置", ui.text("选择使用原网络的应用", 12, UiKit.MUTED, false));
        // The 12dp top margin spaces this card below the details card.
        apps.setOnClickListener(v -> startActivity(new Intent(this, DirectAppsActivity.class))); LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); ap.topMargin = ui.dp(12); body.addView(apps, ap);
        // setContentView comes last, so the screen is set once with the finished tree.
        root.addView(body); setContentView(root);
    }
}
