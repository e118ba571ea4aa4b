/*
 * Builds a support chat screen in code and keeps it in step with a support service by polling.
 * onStart turns polling on and calls loadMessages, which fetches messages newer than lastSequence
 * on a background executor, renders them on the main thread, and then schedules itself again one
 * second later while polling stays true. A sent message first shows as a local pending bubble,
 * which renderMessages removes when the server returns the same text from the customer. Polling,
 * sending, recharge lookup and log upload each run on their own executor, and every view or field
 * change is posted back to the main thread.
 */
package com.obrerex.outsideworld;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SupportActivity extends Activity {
    /**
     * Each kind of background job has its own single-thread executor, so a slow send or upload
     * does not delay the next poll; onDestroy interrupts all four.
     */
    private final ExecutorService pollExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService sendExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService accountExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler used for the delayed re-poll; clearing it in onStop and onDestroy
     * cancels the queued next poll.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds local bubbles not yet echoed by the server, in send order, so removeMatchingPending
     * finds the oldest matching copy first.
     */
    private final List<PendingBubble> pendingMessages = new ArrayList<>();

    private UiKit ui;
    /**
     * Reloaded from RegistrationStore before each request, so a registration made or cleared after
     * onCreate is picked up.
     */
    private JSONObject registration;
    private TextView recharge;
    private TextView connectionStatus;
    private TextView empty;
    private TextView uploadStatus;
    private Button uploadLogs;
    private LinearLayout messages;
    private EditText input;
    private ScrollView messageScroll;
    /**
     * Highest server sequence shown so far, sent as the cursor so a poll only asks for newer
     * messages; zero means nothing has been received yet.
     */
    private long lastSequence;
    private boolean polling;
    /**
     * Keeps message fetches from overlapping: it is set before a fetch starts and cleared only in
     * that fetch's final main-thread callback.
     */
    private volatile boolean requestInFlight;
    /**
     * Blocks repeated taps while an upload runs; it is reset only in the upload's completion
     * callback.
     */
    private boolean uploadingLogs;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ui = new UiKit(this);
        registration = RegistrationStore.load(this);
        buildInterface();
    }

    @Override protected void onStart() {
        super.onStart();
        // The flag is set before the first load so that load's finally callback schedules the next
        // poll.
        polling = true;
        loadMessages(false);
    }

    @Override protected void onStop() {
        polling = false;
        // Drops the queued re-poll; a fetch already running still completes, but its finally
        // callback sees polling false and does not reschedule.
        handler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    @Override protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        pollExecutor.shutdownNow();
        sendExecutor.shutdownNow();
        accountExecutor.shutdownNow();
        uploadExecutor.shutdownNow();
        super.onDestroy();
    }

    /**
     * The scroll area gets height 0 with weight 1, so it takes whatever height the header, status,
     * composer and upload rows leave.
     */
    private void buildInterface() {
        LinearLayout root = ui.vertical();
        root.setBackgroundColor(UiKit.BACKGROUND);
        ui.applySafeArea(root, 0, 4, 0, 12);
        root.addView(ui.header("联系客服", true));

        recharge = ui.text("充值", 16, UiKit.BLUE, true);
        recharge.setGravity(Gravity.CENTER_VERTICAL);
        recharge.setPadding(ui.dp(20), ui.dp(13), ui.dp(20), ui.dp(13));
        recharge.setBackground(ui.outlined(Color.WHITE, Color.rgb(230, 235, 245), 0));
        recharge.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_view, 0, android.R.drawable.ic_media_next, 0);
        recharge.setCompoundDrawablePadding(ui.dp(10));
        recharge.setOnClickListener(v -> openRecharge());
        root.addView(recharge);

        connectionStatus = ui.text("●  客服服务连接中…", 12, UiKit.MUTED, true);
        connectionStatus.setPadding(ui.dp(20), ui.dp(9), ui.dp(20), ui.dp(8));
        connectionStatus.setBackgroundColor(Color.WHITE);
        root.addView(connectionStatus);

        messageScroll = new ScrollView(this);
        messages = ui.vertical();
        messages.setPadding(ui.dp(16), ui.dp(14), ui.dp(16), ui.dp(18));
        empty = ui.text("正在取得客服消息…", 14, UiKit.MUTED, false);
        empty.setGravity(Gravity.CENTER);
        // The placeholder starts as the only child of messages; showError relies on that to decide
        // whether to show its text there.
        messages.addView(empty);
        messageScroll.addView(messages);
        root.addView(messageScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout composer = new LinearLayout(this);
        composer.setGravity(Gravity.BOTTOM);
        composer.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8));
        composer.setBackgroundColor(Color.WHITE);
        input = new EditText(this);
        input.setHint("输入消息");
        input.setTextSize(15);
        input.setMaxLines(4);
        input.setMaxEms(500);
        input.setBackground(ui.outlined(Color.rgb(248, 250, 253), Color.rgb(220, 226, 238), 18));
        input.setPadding(ui.dp(14), ui.dp(10), ui.dp(14), ui.dp(10));
        composer.addView(input, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button send = new Button(this);
        send.setText("发送");
        send.setAllCaps(false);
        send.setTextColor(Color.WHITE);
        send.setTextSize(15);
        send.setBackground(ui.rounded(UiKit.BLUE, 16));
        send.setOnClickListener(v -> sendMessage());
        LinearLayout.LayoutParams sendLayout = new LinearLayout.LayoutParams(ui.dp(78), ui.dp(50));
        sendLayout.leftMargin = ui.dp(8);
        composer.addView(send, sendLayout);
        root.addView(composer);

        LinearLayout uploadRow = new LinearLayout(this);
        uploadRow.setGravity(Gravity.CENTER_VERTICAL);
        uploadRow.setPadding(ui.dp(12), 0, ui.dp(12), ui.dp(4));
        uploadRow.setBackgroundColor(Color.WHITE);
        uploadLogs = new Button(this); uploadLogs.setText("上传日志"); uploadLogs.setAllCaps(false); uploadLogs.setTextSize(13);
        uploadLogs.setOnClickListener(v -> uploadDiagnostics());
        uploadRow.addView(uploadLogs, new LinearLayout.LayoutParams(ui.dp(100), ui.dp(46)));
        uploadStatus = ui.text("", 12, UiKit.MUTED, false); uploadStatus.setPadding(ui.dp(8), 0, 0, 0);
        uploadStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); uploadRow.addView(uploadStatus, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(uploadRow);

        setContentView(root);
    }

    private void uploadDiagnostics() {
        if (uploadingLogs) return;
        // Only checks that a registration exists; the upload itself is done by SupportAccess.
        JSONObject account = RegistrationStore.load(this);
        if (account == null) { uploadStatus.setText("请先返回主页完成安全登记"); return; }
        uploadingLogs = true; uploadLogs.setEnabled(false); uploadStatus.setText("正在整理并上传日志…");
        DiagnosticLogs.record(this, "support", "用户请求上传诊断日志");
        uploadExecutor.execute(() -> {
            String result;
            try { result = SupportAccess.uploadDiagnostics(this); }
            catch (Exception error) { result = error.getMessage() == null ? "日志上传失败，请稍后重试" : error.getMessage(); }
            String feedback = result;
            DiagnosticLogs.record(this, "support", feedback);
            // The upload can finish after the activity is gone, so the callback returns early
            // instead of touching views of a destroyed screen.
            runOnUiThread(() -> { if (isDestroyed()) return; uploadingLogs = false; uploadLogs.setEnabled(true); uploadStatus.setText(feedback); });
        });
    }

    /**
     * A silent call is a background poll: errors only change the status line, with no toast.
     * Silent calls pass 20 instead of 0 as the third argument to SupportAccess.messages.
     */
    private void loadMessages(boolean silent) {
        registration = RegistrationStore.load(this);
        // The registration check comes before the in-flight check, so a missing registration
        // updates the status line even while a fetch is running.
        if (registration == null) { setDisconnected("客服服务未连接"); if (!silent) showError("请先返回主页完成安全登记"); return; }
        if (requestInFlight) return;
        requestInFlight = true;
        pollExecutor.execute(() -> {
            try {
                String body = SupportAccess.messages(this, lastSequence, silent ? 20 : 0);
                // A response without a messages array gives null, which renderMessages treats like
                // an empty list.
                JSONArray items = new JSONObject(body).optJSONArray("messages");
                runOnUiThread(() -> { setConnected(); renderMessages(items); });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    setDisconnected("客服服务暂时未连接");
                    if (!silent) showError(MainActivity.friendly(error));
                });
            } finally {
                // The finally block runs after success and failure alike, so polling continues
                // after errors; the flag is cleared before the delayed call, so the next
                // loadMessages is not turned away.
                runOnUiThread(() -> {
                    requestInFlight = false;
                    if (polling) handler.postDelayed(() -> loadMessages(true), 1_000);
                });
            }
        });
    }

    private void renderMessages(JSONArray items) {
        if (items == null || items.length() == 0) {
            // The placeholder shows only when nothing has ever been received and nothing is
            // pending; otherwise an empty poll leaves the view unchanged.
            if (lastSequence == 0 && pendingMessages.isEmpty()) {
                empty.setText("还没有消息，可以直接在下方留言");
                empty.setVisibility(View.VISIBLE);
            }
            return;
        }
        empty.setVisibility(View.GONE);
        long newestStaffReply = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            long sequence = item.optLong("sequence", 0);
            // Items at or below the cursor are skipped, which stops overlapping responses from
            // adding duplicates. The cursor moves with each item, so a lower sequence after a
            // higher one is dropped: items 5, 7, 6 show 5 and 7.
            if (sequence <= lastSequence) continue;
            lastSequence = sequence;
            // The author is compared to customer ignoring case; any other value, including a
            // missing one, is shown as staff.
            boolean me = "customer".equalsIgnoreCase(item.optString("author", ""));
            String text = item.optString("text", "");
            if (me) removeMatchingPending(text);
            else newestStaffReply = Math.max(newestStaffReply, sequence);
            addMessageBubble(text, me, (me ? "我" : "客服") + "  " + formatTime(item.optString("at", "")));
        }
        // Passes the highest staff sequence in this batch, which is 0 when the batch held only
        // customer messages.
        SupportNotificationPoller.markReadThrough(this, newestStaffReply);
        scrollToBottom();
    }

    private void sendMessage() {
        String message = input.getText().toString().trim();
        if (message.isEmpty()) return;
        // Counts code points, so a character stored as a surrogate pair counts once toward the 500
        // limit.
        if (message.codePointCount(0, message.length()) > 500) {
            Toast.makeText(this, "消息最多 500 个字", Toast.LENGTH_SHORT).show();
            return;
        }
        registration = RegistrationStore.load(this);
        // Checked before a bubble is created, so a send refused while offline leaves the text in
        // the input.
        if (registration == null || !hasInternet()) {
            setDisconnected("客服服务未连接");
            Toast.makeText(this, "客服服务未连接，消息未发送", Toast.LENGTH_LONG).show();
            return;
        }
        // The bubble appears and the input clears before the network call, so the user sees the
        // message at once.
        PendingBubble pending = addPendingBubble(message);
        input.setText("");
        empty.setVisibility(View.GONE);
        scrollToBottom();
        sendExecutor.execute(() -> {
            try {
                SupportAccess.send(this, message);
                runOnUiThread(() -> {
                    // The bubble is marked sent before reloading. The echo fetched by loadMessages,
                    // or one that came before this callback, removes it.
                    pending.sent = true;
                    pending.meta.setText("我  已发送");
                    pending.row.setOnClickListener(null);
                    setConnected();
                    // If a poll is already in flight this call returns at once, and the echo
                    // arrives with the next scheduled poll.
                    loadMessages(false);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    pending.failed = true;
                    pending.meta.setText("我  未发送，点按重试");
                    pending.meta.setTextColor(Color.rgb(190, 55, 55));
                    // Tapping a failed message puts its text back into the empty input.
                    pending.row.setOnClickListener(v -> {
                        if (input.getText().toString().trim().isEmpty()) input.setText(pending.text);
                        input.requestFocus();
                    });
                    setDisconnected("客服服务暂时未连接");
                    Toast.makeText(this, "消息未发送，请检查网络后重试", Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Relies on the layout from addMessageBubble: child 0 of the row is the bubble, and child 1 of
     * the bubble is the meta line.
     */
    private PendingBubble addPendingBubble(String text) {
        LinearLayout row = addMessageBubble(text, true, "我  发送中…");
        LinearLayout bubble = (LinearLayout) row.getChildAt(0);
        TextView meta = (TextView) bubble.getChildAt(1);
        PendingBubble pending = new PendingBubble(text, row, meta);
        pendingMessages.add(pending);
        return pending;
    }

    /**
     * Returns the outer row, which is the view that removeMatchingPending later takes out of
     * messages.
     */
    private LinearLayout addMessageBubble(String text, boolean me, String meta) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(me ? Gravity.END : Gravity.START);
        LinearLayout bubble = ui.vertical();
        bubble.setPadding(ui.dp(14), ui.dp(10), ui.dp(14), ui.dp(9));
        bubble.setBackground(ui.rounded(me ? Color.rgb(226, 238, 255) : Color.WHITE, 16));
        bubble.setElevation(ui.dp(1));
        TextView body = ui.text(text, 15, UiKit.INK, false);
        body.setTextIsSelectable(true);
        bubble.addView(body);
        TextView metaText = ui.text(meta, 11, UiKit.MUTED, false);
        metaText.setPadding(0, ui.dp(5), 0, 0);
        bubble.addView(metaText);
        LinearLayout.LayoutParams bubbleLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bubbleLayout.bottomMargin = ui.dp(10);
        // Every bubble is 78% of the screen width whatever its text length; on a 1080-pixel-wide
        // screen that is 842 pixels.
        bubbleLayout.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.78f);
        row.addView(bubble, bubbleLayout);
        messages.addView(row);
        return row;
    }

    private void removeMatchingPending(String text) {
        for (int i = 0; i < pendingMessages.size(); i++) {
            PendingBubble pending = pendingMessages.get(i);
            // Only bubbles whose send has not failed are matched, by exact text, and only the
            // first match: an echo can come before its send's callback. Two identical sent
            // messages are each removed by their own echo.
            if (!pending.failed && pending.text.equals(text)) {
                messages.removeView(pending.row);
                // The method returns right after removing by index, so the loop never continues
                // over the shifted list.
                pendingMessages.remove(i);
                return;
            }
        }
    }

    /**
     * Returns false when there is no connectivity service, no active network or no capabilities;
     * otherwise it reports whether the network declares internet capability.
     */
    private boolean hasInternet() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        Network network = manager.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : manager.getNetworkCapabilities(network);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private void setConnected() {
        connectionStatus.setText("●  客服服务已连接");
        connectionStatus.setTextColor(Color.rgb(24, 156, 91));
    }

    private void setDisconnected(String text) {
        connectionStatus.setText("●  " + text);
        connectionStatus.setTextColor(Color.rgb(190, 82, 55));
    }

    private void scrollToBottom() {
        messageScroll.post(() -> messageScroll.fullScroll(View.FOCUS_DOWN));
    }

    private void openRecharge() {
        registration = RegistrationStore.load(this);
        // Billing data that RegistrationStore still accepts as recent opens the page at once, with
        // no network call.
        JSONObject reusable = RegistrationStore.recentBilling(this, registration);
        if (reusable != null) { openBillingPage(reusable); return; }
        if (!hasInternet()) { showError("网络暂时未连接，无法取得充值入口"); return; }
        // The recharge row stays disabled until the refresh ends, so taps cannot start parallel
        // refreshes; the finally callback re-enables it after success or failure.
        recharge.setEnabled(false);
        Toast.makeText(this, "正在取得充值入口…", Toast.LENGTH_SHORT).show();
        accountExecutor.execute(() -> {
            try {
                JSONObject refreshed = RegistrationStore.refresh(this);
                runOnUiThread(() -> { registration = refreshed; openBillingPage(refreshed); });
            } catch (Exception error) {
                runOnUiThread(() -> showError(MainActivity.friendly(error)));
            } finally {
                runOnUiThread(() -> recharge.setEnabled(true));
            }
        });
    }

    private void openBillingPage(JSONObject account) {
        // Trailing slashes are stripped, so an origin with one or more slashes at the end still
        // matches.
        String origin = account.optString("billing_service_url", "").replaceAll("/+$", "");
        String token = account.optString("billing_token", "");
        // Only the expected billing origin is opened, with the token in the URL fragment.
        if (!"https://billing.example".equalsIgnoreCase(origin) || token.isEmpty()) {
            showError("充值入口尚未就绪，请稍后再试");
            return;
        }
        // The token is URL-encoded before being appended, so reserved characters in it cannot
        // change the URL's structure.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(origin + "/billing/client/#token=" + Uri.encode(token))));
    }

    private void showError(String message) {
        // The error replaces the placeholder text only while no bubbles exist; once messages show,
        // the toast alone reports it.
        if (messages.getChildCount() == 1 && messages.getChildAt(0) == empty) {
            empty.setVisibility(View.VISIBLE);
            empty.setText(message);
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Formats an ISO-8601 instant as month-day hour:minute in the Asia/Shanghai zone; any parse
     * failure, including an empty string, gives an empty string, so the meta line shows only the
     * author.
     */
    private static String formatTime(String iso) {
        try {
            Instant instant = Instant.parse(iso);
            SimpleDateFormat output = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
            output.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            return output.format(Date.from(instant));
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Tracks one locally shown outgoing message, its text for echo matching and its views for
     * status updates.
     */
    private static final class PendingBubble {
        final String text;
        final LinearLayout row;
        final TextView meta;
        boolean sent;
        /**
         * Set when the send fails; failed bubbles are skipped by removeMatchingPending, so they
         * stay on screen for retry.
         */
        boolean failed;

        PendingBubble(String text, LinearLayout row, TextView meta) {
            this.text = text;
            this.row = row;
            this.meta = meta;
        }
    }
}
