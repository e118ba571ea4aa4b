/*
 * Shows an invitation-code screen that reads the account's invitation state, lets the user submit
 * a code of up to six characters, and shows the outcome. refresh and redeem both set busy, run
 * RegistrationStore calls on a single background thread, then post back to the main thread to
 * clear busy, merge the invitation object through accept and redraw through render. failed does
 * the same for errors but replaces the message. accept keeps only the newest state by server time
 * and never leaves a redeemed state. A cooldown sets a local deadline that the once-a-second tick
 * redraws while the activity is started.
 */
package com.obrerex.outsideworld;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidbridge.Androidbridge;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** 邀请码面板。 */
public final class InvitationActivity extends Activity {
    private EditText input;
    private Button submit;
    private Button refresh;
    private TextView message;
    private JSONObject state;
    /**
     * A single thread, so refresh and redeem requests run one at a time in the order they are
     * submitted.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Redraws once a second only while a cooldown deadline is set, and re-posts itself until
     * onStop removes it.
     */
    private final Runnable tick = new Runnable() { public void run() {
        if (blockedUntil > 0) render(); handler.postDelayed(this, 1000); }};
    private boolean busy;
    /**
     * Cooldown end on the elapsedRealtime clock, so wall-clock changes do not shorten or extend
     * it; zero means no cooldown was set.
     */
    private long blockedUntil;
    /**
     * Largest serverTimeMs accepted so far, used to drop responses that arrive out of order.
     */
    private long latestServerTime;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved); UiKit ui = new UiKit(this);
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(UiKit.BACKGROUND);
        LinearLayout root = ui.vertical(); ui.applySafeArea(root, 0, 4, 0, 24);
        root.addView(ui.header("邀请码", true));
        LinearLayout body = ui.vertical(); body.setPadding(ui.dp(24), ui.dp(24), ui.dp(24), ui.dp(24));
        body.addView(ui.text("领取额外时长", 26, UiKit.INK, true));
        message = ui.text("正在读取领取资格…", 16, UiKit.MUTED, false);
        message.setPadding(0, ui.dp(16), 0, ui.dp(16));
        message.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
        body.addView(message);
        input = new EditText(this); input.setHint("输入六位邀请码"); input.setTextSize(24);
        input.setSingleLine(); input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        input.setContentDescription("邀请码"); body.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(64)));
        submit = ui.primaryButton("领取时长");
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(58));
        layout.topMargin = ui.dp(20); body.addView(submit, layout);
        submit.setOnClickListener(view -> redeem());
        refresh = new Button(this); refresh.setText("刷新账户状态"); body.addView(refresh);
        refresh.setOnClickListener(view -> refresh());
        TextView note = ui.text("每位客户只能成功领取一次。没有剩余时间、尚未连接时，也可以领取。充值入口照常可用。", 14, UiKit.MUTED, false);
        note.setPadding(0, ui.dp(20), 0, 0); body.addView(note);
        // refresh runs last because render touches every view built above.
        root.addView(body); scroll.addView(root); setContentView(scroll); refresh();
    }
    @Override protected void onStart() { super.onStart(); handler.post(tick); }
    @Override protected void onStop() { handler.removeCallbacks(tick); super.onStop(); }
    /**
     * Callbacks already posted from the executor still check isFinishing and isDestroyed before
     * touching views.
     */
    @Override protected void onDestroy() { background.shutdownNow(); super.onDestroy(); }

    private void accept(JSONObject value) {
        if (value == null) return;
        long serverTime = value.optLong("serverTimeMs", 0);
        // A response without a server time (0) is never treated as stale; with latest 5000 an
        // incoming 4000 is discarded, while an equal 5000 is accepted.
        if (serverTime > 0 && serverTime < latestServerTime) return;
        // Once redeemed, a later non-redeemed state is ignored so the screen cannot fall back to
        // an earlier stage.
        if (state != null && "redeemed".equals(state.optString("state"))
                && !"redeemed".equals(value.optString("state"))) return;
        state = value;
        // Only a strictly newer cooldown resets the deadline, so a repeated response with the same
        // server time does not restart the countdown; retryAfterSeconds 30 puts the deadline 30000
        // ms ahead.
        if ("cooldown".equals(value.optString("state")) && serverTime > latestServerTime) {
            blockedUntil = SystemClock.elapsedRealtime() + value.optLong("retryAfterSeconds", 0) * 1000L;
        }
        latestServerTime = Math.max(latestServerTime, serverTime);
    }

    private void render() {
        String value = state == null ? "unavailable" : state.optString("state");
        // Rounds remaining milliseconds up: 1500 ms gives (1500+999)/1000 = 2, 1 ms gives 1, and a
        // passed deadline clamps to 0.
        long seconds = Math.max(0, (blockedUntil - SystemClock.elapsedRealtime() + 999) / 1000);
        // invalid_code and cooldown keep the input visible so the user can try again.
        boolean eligible = "eligible".equals(value) || "invalid_code".equals(value) || "cooldown".equals(value);
        input.setVisibility(eligible ? android.view.View.VISIBLE : android.view.View.GONE);
        submit.setVisibility(eligible ? android.view.View.VISIBLE : android.view.View.GONE);
        input.setEnabled(!busy && seconds == 0); submit.setEnabled(!busy && seconds == 0);
        refresh.setEnabled(!busy);
        submit.setText(busy ? "正在确认领取…" : seconds > 0 ? seconds + " 秒后可重试" : "领取时长");
        // Branch order matters: busy wins, then redeemed, then a running countdown hides the
        // invalid_code text.
        if (busy) {
            message.setText("正在确认账户与领取结果，请稍候。");
        } else if ("redeemed".equals(value)) {
            String suffix = state.optBoolean("runtimePending") ? "\n账户正在同步，请稍后刷新；不会重复领取。" : "\n已加到您的时间，可返回主界面连接。";
            message.setText("使用的邀请码：" + state.optString("usedCode") + "\n已赠送 "
                    + state.optLong("grantedMinutes") + " 分钟。" + suffix);
        } else if (seconds > 0) {
            message.setText("输入错误已达五次，请等待 " + seconds + " 秒后再试。");
        } else if ("invalid_code".equals(value)) {
            message.setText("邀请码无效或已停用，请核对后重试。还可尝试 "
                    + state.optInt("attemptsRemaining") + " 次。");
        } else if ("unlimited".equals(value)) {
            message.setText("当前为无期限账户，不需要领取邀请码。");
        } else if ("legacy".equals(value)) {
            message.setText("您是既有客户，无需补填邀请码，原有使用方式保持不变。");
        } else if ("held".equals(value)) {
            message.setText("账户当前暂停领取，请联系售后；未使用邀请码。");
        } else if ("traffic_exhausted".equals(value)) {
            message.setText("流量额度已用完，请联系售后处理；本次未使用邀请码。");
        } else if (eligible) {
            message.setText("输入六位邀请码，成功后赠送时间会加到现有时间。");
        } else {
            message.setText("邀请码服务暂不可用，请稍后刷新；其他功能照常使用。");
        }
    }

    private void refresh() {
        // The busy guard stops overlapping requests, and the immediate render disables the buttons
        // before the background work starts.
        if (busy) return; busy = true; render();
        background.execute(() -> {
            try {
                JSONObject next = RegistrationStore.refresh(this);
                // If the activity is finishing by the time the request returns, the update is
                // skipped and busy stays set.
                runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) {
                    busy = false; accept(next.optJSONObject("invitation")); render(); }});
            } catch (Exception ignored) { failed("暂时无法读取领取资格，请检查网络后刷新。"); }
        });
    }

    private void redeem() {
        // Also refuses while the cooldown deadline is still in the future, matching the disabled
        // button.
        if (busy || SystemClock.elapsedRealtime() < blockedUntil) return;
        String code = input.getText().toString().trim();
        if (code.isEmpty()) { message.setText("请输入邀请码。"); return; }
        busy = true; render();
        background.execute(() -> {
            try {
                // Re-reads the registration first to obtain a current invitation token.
                JSONObject registration = RegistrationStore.refresh(this);
                String token = registration.optString("invitation_token", "");
                // With no token there is nothing to redeem, so the refreshed invitation state is
                // shown instead.
                if (token.isEmpty()) {
                    runOnUiThread(() -> { busy = false;
                        accept(registration.optJSONObject("invitation")); render(); });
                    return;
                }
                // The bridge returns JSON text. A bridge or parse error reaches the outer catch,
                // which reports the result as unconfirmed.
                JSONObject result = new JSONObject(Androidbridge.redeemInvitation(
                        token, code, RegistrationStore.trustDirectory(this)));
                if ("redeemed".equals(result.optString("state"))) {
                    // 先保存领取结果，再刷新账户；刷新失败时标记为待同步。
                    registration.put("invitation", result);
                    RegistrationStore.preferences(this).edit()
                            .putString("registration", registration.toString()).apply();
                    // A failed follow-up refresh does not undo the saved redemption; it sets
                    // runtimePending, which render turns into a syncing note.
                    try { RegistrationStore.refresh(this); }
                    catch (Exception ignored) { result.put("runtimePending", true); }
                }
                runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) {
                    busy = false; accept(result);
                    // The input is cleared only on success, so a mistyped code stays for
                    // correction.
                    if ("redeemed".equals(result.optString("state"))) input.setText("");
                    render(); }});
            } catch (Exception ignored) { failed(
                    "领取结果暂未确认，请稍后重试；成功领取不会重复加时。"); }
        });
    }

    /**
     * Shared error path: render runs first, then its message is overwritten with the error text.
     */
    private void failed(String text) {
        runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) {
            busy = false; render(); message.setText(text); }});
    }
}
