/*
 * Lays out an expiry label and a refresh label side by side, and stacks them when they don't fit
 * the offered width. busy() swaps the refresh label's text and state during a refresh. No click
 * listener is attached here; the fields are package-visible for the owner to wire.
 */
package com.obrerex.outsideworld;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Account expiry text plus an explicit refresh action. */
final class AccountStatusRow extends LinearLayout {

    private final UiKit ui;
    final TextView expiry;
    final TextView refresh;

    AccountStatusRow(Activity activity) {
        super(activity);
        ui = new UiKit(activity);
        setGravity(Gravity.CENTER);
        setMinimumHeight(ui.dp(48));
        expiry = ui.text("尚未登记", 17, UiKit.BLUE, true);
        expiry.setGravity(Gravity.CENTER);
        refresh = ui.text("↻ 刷新状态", 13, UiKit.BLUE, false);
        refresh.setGravity(Gravity.CENTER);
        refresh.setPadding(ui.dp(10), 0, ui.dp(10), 0);
        refresh.setMinimumHeight(ui.dp(48));
        refresh.setContentDescription("刷新账户剩余时间，无需连接 VPN");
        refresh.setFocusable(true);
        addView(expiry, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(refresh, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * While active, the label is disabled and drawn at 60% opacity, so clicks are not delivered.
     * Passing false restores the idle label.
     */
    void busy(boolean active) {
        refresh.setText(active ? "正在刷新…" : "↻ 刷新状态");
        refresh.setEnabled(!active);
        refresh.setAlpha(active ? 0.6f : 1f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int available = MeasureSpec.getSize(widthMeasureSpec)
                - getPaddingLeft() - getPaddingRight();
        float expiryWidth = expiry.getPaint().measureText(expiry.getText().toString());
        // The width is measured with the idle label rather than the current text, so the busy text
        // never flips the orientation. The 24dp covers the 10dp side paddings plus slack. Example
        // at 1px per dp: expiry 200 + refresh 90 + 24 = 314, which exceeds 300 available and gives
        // VERTICAL.
        float refreshWidth = refresh.getPaint().measureText("↻ 刷新状态") + ui.dp(24);
        // Stack the two texts when they don't fit side by side.
        setOrientation(expiryWidth + refreshWidth > available ? VERTICAL : HORIZONTAL);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
