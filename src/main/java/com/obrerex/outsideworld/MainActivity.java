/*
 * Builds the main screen in code: it shows the VPN connection state, a connect/disconnect button,
 * the account's remaining time and cards that open the other screens. The connection state comes
 * from EzaiVpnService status broadcasts while the screen is visible, and from the service's
 * snapshot on each onStart. Registration and update work run on a single background thread, and
 * their results return to the UI through runOnUiThread. A connect first needs a stored
 * registration, then VPN consent, and only then is the start command sent with the registration's
 * config. After a successful registration, or at once when one is already stored, a single update
 * check may insert a download card at the top of the body.
 */
package com.obrerex.outsideworld;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import androidbridge.AndroidUpdateResult;
import androidbridge.Androidbridge;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** The app's start: connection state and button, account time and the cards to the other screens. */
public final class MainActivity extends Activity {
    /**
     * Request code that onActivityResult matches for the system VPN consent screen.
     */
    private static final int REQUEST_VPN = 1;
    /**
     * Tags the notification permission request made by askNotificationsOnce.
     */
    private static final int REQUEST_NOTIFICATIONS = 2;

    /**
     * The executor has one thread, so registration, update checks and downloads run one after
     * another in the order submitted and never overlap.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private UiKit ui;
    private ImageView stateImage;
    private TextView stateMessage;
    private Button primary;
    private AccountStatusRow account;
    private TextView supportBody;
    /**
     * Last state shown on screen; active() reads it to decide whether a tap stops or starts the
     * service. A null state from a broadcast falls back to "disconnected".
     */
    private String state = "disconnected";
    /**
     * Holds the config taken from the registration in connect() across the consent activity, so
     * startVpn can still send it once RESULT_OK arrives.
     */
    private String pendingConfig;
    /**
     * Lets only one registration run at a time. It also keeps onStart from replacing the
     * in-progress text with a countdown.
     */
    private boolean registering;
    /**
     * Both onCreate and every successful refresh call checkUpdate, and this flag limits the check
     * to once per activity instance.
     */
    private boolean updateChecked;
    /**
     * Kept as a field so offerUpdate can later insert its card at index 0.
     */
    private LinearLayout body;

    /**
     * The filter built in onStart admits only the status action and the unread-changed action, so
     * anything that is not a status broadcast is treated as an unread change.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (EzaiVpnService.ACTION_STATUS.equals(intent.getAction())) {
                // Either extra may be missing; showState turns a null state into "disconnected"
                // and a null message into empty text.
                showState(intent.getStringExtra(EzaiVpnService.EXTRA_STATE),
                        intent.getStringExtra(EzaiVpnService.EXTRA_MESSAGE));
            } else {
                showUnread();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ui = new UiKit(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(UiKit.BACKGROUND);
        LinearLayout root = ui.vertical();
        ui.applySafeArea(root, 0, 4, 0, 20);
        root.addView(ui.header("外面的世界", false));
        body = ui.vertical();
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        body.setPadding(ui.dp(18), ui.dp(16), ui.dp(18), ui.dp(18));

        stateImage = new ImageView(this);
        body.addView(stateImage, new LinearLayout.LayoutParams(ui.dp(96), ui.dp(96)));
        stateMessage = ui.text("", 16, UiKit.INK, true);
        stateMessage.setGravity(Gravity.CENTER);
        stateMessage.setPadding(0, ui.dp(12), 0, ui.dp(16));
        body.addView(stateMessage);
        primary = ui.primaryButton("连接");
        primary.setOnClickListener(v -> toggle());
        body.addView(primary, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(58)));

        account = new AccountStatusRow(this);
        // A manual refresh passes false, so it renews the account but never starts a connection.
        account.refresh.setOnClickListener(v -> refreshAccount(false));
        body.addView(account, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        supportBody = ui.text("", 12, UiKit.MUTED, false);
        LinearLayout support = ui.actionCard(android.R.drawable.sym_action_chat, UiKit.BLUE, "客服", supportBody);
        support.setOnClickListener(v -> startActivity(new Intent(this, SupportActivity.class)));
        LinearLayout notices = ui.actionCard(android.R.drawable.ic_dialog_info, UiKit.PURPLE, "公告",
                ui.text("查看最新公告", 12, UiKit.MUTED, false));
        notices.setOnClickListener(v -> startActivity(new Intent(this, AnnouncementActivity.class)));
        LinearLayout invitation = ui.actionCard(android.R.drawable.ic_menu_add, UiKit.PURPLE, "邀请码",
                ui.text("领取额外时长", 12, UiKit.MUTED, false));
        invitation.setOnClickListener(v -> startActivity(new Intent(this, InvitationActivity.class)));
        LinearLayout other = ui.actionCard(android.R.drawable.ic_menu_more, UiKit.BLUE, "其他",
                ui.text("连接详情与直连应用", 12, UiKit.MUTED, false));
        other.setOnClickListener(v -> startActivity(new Intent(this, OtherActivity.class)));
        LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLayout.topMargin = ui.dp(12);
        // The four cards form two rows of two, with a 12dp gap above the first row and 10dp above
        // the second.
        body.addView(ui.actionRow(support, notices), rowLayout);
        LinearLayout.LayoutParams secondRow = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        secondRow.topMargin = ui.dp(10);
        body.addView(ui.actionRow(invitation, other), secondRow);

        root.addView(body);
        scroll.addView(root);
        setContentView(scroll);

        // With nothing stored, refreshAccount registers and calls checkUpdate when it succeeds;
        // with a registration stored, checkUpdate runs at once. In both paths updateChecked allows
        // at most one check.
        JSONObject registration = RegistrationStore.load(this);
        // A first start with nothing stored registers by itself.
        if (registration == null) refreshAccount(false);
        else checkUpdate();
        // Asks for the notification permission at most once per install.
        askNotificationsOnce();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so broadcasts reach the screen only while it is
        // started; RECEIVER_NOT_EXPORTED keeps the receiver from taking broadcasts sent by other
        // apps.
        IntentFilter filter = new IntentFilter(EzaiVpnService.ACTION_STATUS);
        filter.addAction(SupportNotificationPoller.ACTION_UNREAD_CHANGED);
        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        // Broadcasts sent while the screen was stopped are not replayed, so the current state is
        // read from the service snapshot instead.
        EzaiVpnService.RuntimeSnapshot snapshot = EzaiVpnService.runtimeSnapshot();
        showState(snapshot.state, snapshot.message);
        showUnread();
        // Also when coming back: time may have been added on another screen (an invitation code).
        if (!registering) account.expiry.setText(RegistrationStore.countdown(RegistrationStore.load(this)));
    }

    @Override
    protected void onStop() {
        // Must stay paired with registerReceiver in onStart, because unregistering a receiver that
        // is not registered throws.
        unregisterReceiver(receiver);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Interrupts the running task and drops any queued ones.
        background.shutdownNow();
        super.onDestroy();
    }

    /**
     * Maps the state to one of four images. Any other value, such as "stopping", gets the
     * disconnected image and the 连接 label, because active() is false for it.
     */
    private void showState(String value, String message) {
        state = value == null ? "disconnected" : value;
        int image;
        if ("connected".equals(state)) image = R.drawable.state_connected;
        else if ("connecting".equals(state)) image = R.drawable.state_connecting;
        else if ("error".equals(state)) image = R.drawable.state_error;
        else image = R.drawable.state_disconnected;
        stateImage.setImageResource(image);
        stateMessage.setText(message == null ? "" : message);
        // "connecting" also counts as active, so a tap during connecting stops the service instead
        // of sending a second start.
        primary.setText(active() ? "断开" : "连接");
    }

    private boolean active() {
        return "connecting".equals(state) || "connected".equals(state);
    }

    private void showUnread() {
        // Reads the unread flag fresh each time, so the unread broadcast does not need to carry
        // any extras.
        supportBody.setText(SupportNotificationPoller.hasUnread(this) ? "客服有新回复，点按查看" : "留言、上传日志与充值");
    }

    private void toggle() {
        // Stopping is a command delivered through startService with ACTION_STOP.
        if (active()) {
            startService(new Intent(this, EzaiVpnService.class).setAction(EzaiVpnService.ACTION_STOP));
        } else {
            connect();
        }
    }

    private void connect() {
        // Reloaded on each connect, so a registration just saved by refreshAccount is found.
        JSONObject registration = RegistrationStore.load(this);
        // Without a registration, this registers first with thenConnect set, and success calls
        // connect() again. If a registration is already running, refreshAccount returns at once
        // and no connect follows.
        if (registration == null) {
            refreshAccount(true);
            return;
        }
        // A registration without a "config" key still sends an empty string.
        pendingConfig = registration.optString("config", "");
        // VpnService.prepare returns null when consent is already held; otherwise it returns the
        // system dialog intent, and the answer arrives in onActivityResult.
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, REQUEST_VPN);
            return;
        }
        startVpn();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores every request code except the VPN consent one.
        if (requestCode != REQUEST_VPN) return;
        // A refusal shows the disconnected state with a reason, and no start command is sent.
        if (resultCode == RESULT_OK) startVpn();
        else showState("disconnected", "未获得 VPN 权限，未连接");
    }

    private void startVpn() {
        // The screen learns the outcome only through status broadcasts or the next snapshot;
        // nothing is returned here.
        startService(new Intent(this, EzaiVpnService.class).setAction(EzaiVpnService.ACTION_START)
                .putExtra(EzaiVpnService.EXTRA_CONFIG, pendingConfig));
    }

    /** Registers or renews the account off the main thread; a connect may follow it. */
    private void refreshAccount(boolean thenConnect) {
        // A call made while a registration is running is dropped, including its thenConnect.
        if (registering) return;
        registering = true;
        account.busy(true);
        // The placeholder text appears only for a first registration; a renewal keeps the old
        // countdown on screen while it is busy.
        if (RegistrationStore.load(this) == null) account.expiry.setText("正在安全登记…");
        // RegistrationStore.refresh runs off the main thread, and each view change is posted back
        // because views may only be touched on the main thread.
        background.execute(() -> {
            try {
                JSONObject fresh = RegistrationStore.refresh(this);
                // Both branches clear registering and busy, so the refresh button becomes usable
                // again after success or failure.
                runOnUiThread(() -> {
                    registering = false;
                    account.busy(false);
                    account.expiry.setText(RegistrationStore.countdown(fresh));
                    // On a fresh install this is where the first update check happens, after
                    // registration has succeeded.
                    checkUpdate();
                    // connect() reloads the registration saved just now, so this time it goes on
                    // to the consent step.
                    if (thenConnect) connect();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    registering = false;
                    account.busy(false);
                    // friendly() turns the exception into readable text; for example, an
                    // IOException anywhere in the cause chain gives the network message.
                    account.expiry.setText(friendly(error));
                });
            }
        });
    }

    /** Once per screen, after registration (the bridge learns the backend there): offers a newer release. */
    private void checkUpdate() {
        if (updateChecked) return;
        // The flag is set before the task runs, so a failed check is not retried on this screen.
        updateChecked = true;
        // The directory under the app's private files is passed to the bridge together with the
        // installed version code.
        String updates = new File(getFilesDir(), "updates").getAbsolutePath();
        background.execute(() -> {
            try {
                AndroidUpdateResult update = Androidbridge.checkAndroidUpdate(BuildConfig.VERSION_CODE,
                        RegistrationStore.trustDirectory(this), updates);
                // The UI is touched only when an update is available; otherwise the check ends
                // silently.
                if (update.getAvailable()) runOnUiThread(() -> offerUpdate(update));
            } catch (Exception error) {
                // Failures are only written to the diagnostic log and never shown on screen.
                DiagnosticLogs.record(this, "update", "检查更新失败：" + error.getMessage());
            }
        });
    }

    private void offerUpdate(AndroidUpdateResult update) {
        TextView notes = ui.text(update.getReleaseNotes(), 12, UiKit.MUTED, false);
        LinearLayout card = ui.actionCard(android.R.drawable.stat_sys_download, UiKit.BLUE,
                "发现新版本 " + update.getVersionName(), notes);
        card.setOnClickListener(v -> {
            // The card stays disabled during a download, so repeated taps cannot queue more
            // downloads on the executor.
            card.setEnabled(false);
            notes.setText("正在下载…");
            background.execute(() -> {
                try {
                    // Blocks the background thread until the file at update.getTargetPath() is
                    // downloaded or an exception is thrown.
                    Androidbridge.downloadAndroidUpdate(RegistrationStore.trustDirectory(this), update.getTargetPath());
                    runOnUiThread(() -> {
                        card.setEnabled(true);
                        notes.setText(update.getReleaseNotes());
                        // getUriForFile requires a provider declared with the authority
                        // packageName + ".updates" whose paths include the target file; otherwise
                        // it throws IllegalArgumentException.
                        Uri file = FileProvider.getUriForFile(this, getPackageName() + ".updates",
                                new File(update.getTargetPath()));
                        // FLAG_GRANT_READ_URI_PERMISSION lets the app that handles the package
                        // archive read the content URI.
                        startActivity(new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(file, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    });
                } catch (Exception error) {
                    runOnUiThread(() -> {
                        card.setEnabled(true);
                        notes.setText("下载失败：" + friendly(error));
                    });
                }
            });
        });
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.bottomMargin = ui.dp(12);
        // Index 0 places the update card above the state image; its bottom margin separates it
        // from the image.
        body.addView(card, 0, layout);
    }

    private void askNotificationsOnce() {
        // Returns early below API 33, where notifications need no runtime permission, when the
        // permission is already granted, or when the user was asked before.
        if (Build.VERSION.SDK_INT < 33
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                || RegistrationStore.preferences(this).getBoolean("notifications_asked", false)) return;
        // The flag is saved before the request, so the dialog appears at most once even if the
        // user dismisses it.
        RegistrationStore.preferences(this).edit().putBoolean("notifications_asked", true).apply();
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
    }

    /** What a person reads for a failure: a message already written in Chinese, else one by kind. */
    static String friendly(Exception error) {
        // A message containing any Han character is returned unchanged. A null error skips the
        // cause loop and gets the generic service message.
        String message = error == null ? null : error.getMessage();
        if (message != null && message.codePoints().anyMatch(
                c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN)) {
            return message;
        }
        // Walks the whole cause chain because the network failure may be wrapped; for example, a
        // RuntimeException caused by a SocketTimeoutException still gives the network message.
        for (Throwable cursor = error; cursor != null; cursor = cursor.getCause()) {
            // String.valueOf turns a null message into "null", so toLowerCase never receives null.
            String text = String.valueOf(cursor.getMessage()).toLowerCase(java.util.Locale.ROOT);
            if (cursor instanceof IOException || text.contains("timeout") || text.contains("timed out")) {
                return "网络暂时不可用或连接超时，请检查网络后重试。";
            }
        }
        // Reached, for example, by an exception with the message "HTTP 404" that has no
        // IOException or timeout text anywhere in its chain.
        return "服务暂时不可用，请稍后重试。";
    }
}
