/*
 * Tests the support chat, the diagnostics upload, the recharge link, the support-token refresh and
 * reply notifications against a loopback backend. Each test starts that backend in setUp and stops
 * it in tearDown. setUp also opens MainActivity through Stage.main, which waits for the first
 * registration, so every test begins with a stored registration. That registration's activation
 * code keys the backend's per-customer messages and diagnostics. Tests tap visible text, poll with
 * Stage.await, and check the backend's recorded request lines, the shown texts, toasts and
 * notifications; HeldSend holds back the answer to a send for one test.
 */
package com.obrerex.outsideworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import androidbridge.Androidbridge;
import standin.Backend;
import standin.ShadowAndroidbridge;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    /**
     * The Robolectric application; RegistrationStore reads and writes its preferences, which is
     * how the tests backdate or swap the stored registration.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private Backend backend;
    private MainActivity main;
    /**
     * The activation code from the registration made during setUp; the backend's staffReply,
     * messages and diagnostics calls are all keyed by it.
     */
    private String code;

    @Before public void setUp() throws Exception {
        backend = Stage.backend();
        main = Stage.main();
        code = RegistrationStore.load(context).getString("activation_code");
    }

    @After public void tearDown() { backend.stop(); }

    /**
     * Counts the recorded send requests, so a send refused on the device before any request leaves
     * no trace here.
     */
    private long posts() {
        return Collections.frequency(backend.requests, "POST /v1/support/messages");
    }

    @Test
    public void chatLoadsPollsSendsAndOffersARetry() throws Exception {
        // This reply exists before the screen opens, so it must come from the first load; the
        // second reply is added afterwards and can only appear through the screen's polling.
        backend.staffReply(code, "您好，请问有什么可以帮您？");
        SupportActivity support = Stage.open(main, "客服", SupportActivity.class);
        Stage.await(() -> Stage.screen(support).contains("您好，请问有什么可以帮您？"));
        backend.staffReply(code, "稍等，正在查看");
        Stage.await(() -> Stage.screen(support).contains("稍等，正在查看"));

        Stage.input(support).setText("网络很慢");
        Stage.tap(support, "发送");
        // The sent text counts as settled only once its row shows neither the sending nor the
        // just-sent status, so the order checks below see the final layout.
        Stage.await(() -> Stage.texts(support.getWindow().getDecorView()).indexOf("网络很慢") > 0
                && !Stage.screen(support).contains("我  已发送") && !Stage.screen(support).contains("发送中"));
        List<String> shown = Stage.texts(support.getWindow().getDecorView());
        // Exactly one copy: the send's own answer and the copy fetched by polling must not both
        // add a row.
        assertEquals(1, Collections.frequency(shown, "网络很慢"));
        assertTrue(shown.indexOf("您好，请问有什么可以帮您？") < shown.indexOf("稍等，正在查看"));
        assertTrue(shown.indexOf("稍等，正在查看") < shown.indexOf("网络很慢"));
        // Each row carries its author, two spaces, then an MM-dd HH:mm time, with the staff rows
        // above the customer row.
        assertTrue(Stage.screen(support).matches("(?s).*客服  \\d\\d-\\d\\d \\d\\d:\\d\\d.*我  \\d\\d-\\d\\d \\d\\d:\\d\\d.*"));
        // Index 2 is the third stored message, after the two staff replies, and the backend
        // records it as written by the customer.
        assertEquals("customer", backend.messages(code).get(2).getString("author"));

        // A blank text and a 501-character text are both stopped on the device: the latest toast
        // states the 500-character limit, and posts() is still 1, the count from the earlier send.
        Stage.input(support).setText("   ");
        Stage.tap(support, "发送");
        Stage.input(support).setText("长".repeat(501));
        Stage.tap(support, "发送");
        assertEquals("消息最多 500 个字", ShadowToast.getTextOfLatestToast());
        assertEquals(1, posts());

        // With the backend down the send fails, and the failed row offers a retry.
        backend.stop();
        Stage.input(support).setText("断网时的留言");
        Stage.tap(support, "发送");
        Stage.await(() -> Stage.screen(support).contains("我  未发送，点按重试"));
        // The field is cleared as soon as the send starts, so until the retry tap the text
        // survives only in the failed row; that tap puts it back into the field.
        assertEquals("", Stage.input(support).getText().toString());
        Stage.tap(support, "我  未发送，点按重试");
        assertEquals("断网时的留言", Stage.input(support).getText().toString());
    }

    /** The bridge, with its answer to a send held until the test lets it go. */
    @Implements(value = Androidbridge.class, isInAndroidSdk = false)
    public static class HeldSend extends ShadowAndroidbridge {
        /**
         * Static and shared by every send in the run; a CountDownLatch cannot be reset, so once
         * the test counts it down, later sends pass straight through. The ten-second wait lets a
         * send end even if the test never releases it.
         */
        static final CountDownLatch released = new CountDownLatch(1);

        @Implementation
        protected static String supportSend(String serviceUrl, String token, String trustDirectory, String text)
                throws Exception {
            // The send to the backend happens first, so the message is already stored and the
            // screen's polling can fetch it while this answer is still held.
            String answer = ShadowAndroidbridge.supportSend(serviceUrl, token, trustDirectory, text);
            released.await(10, TimeUnit.SECONDS);
            return answer;
        }
    }

    /** The server's copy of a message, fetched before the send's own answer, still shows it once. */
    @Test
    @Config(shadows = HeldSend.class)
    public void anEchoBeforeTheSendAnswerShowsTheMessageOnce() throws Exception {
        SupportActivity support = Stage.open(main, "客服", SupportActivity.class);
        Stage.input(support).setText("网络很慢");
        Stage.tap(support, "发送");
        // The polled copy already shows as a timestamped row while the send's answer is held.
        Stage.await(() -> Stage.screen(support).matches("(?s).*网络很慢\n我  \\d\\d-\\d\\d \\d\\d:\\d\\d.*"));
        HeldSend.released.countDown();
        Stage.await(() -> !Stage.screen(support).contains("发送中"));
        assertEquals(1, Collections.frequency(Stage.texts(support.getWindow().getDecorView()), "网络很慢"));
    }

    @Test
    public void uploadSendsTheDiagnosticsFolderOnlyWhenRegistered() throws Exception {
        SupportActivity support = Stage.open(main, "客服", SupportActivity.class);
        Stage.tap(support, "上传日志");
        Stage.await(() -> Stage.screen(support).contains("日志已上传："));
        // The first uploaded bundle holds the app's own start line from the diagnostic log.
        assertTrue(backend.diagnostics(code).get(0).contains("[app] 客户端启动"));

        // Without a stored registration, a SupportActivity built directly shows the prompt to
        // register first and sends nothing, so the diagnostics request count stays at one.
        RegistrationStore.preferences(context).edit().remove("registration").commit();
        SupportActivity unregistered = Robolectric.buildActivity(SupportActivity.class).setup().get();
        Stage.tap(unregistered, "上传日志");
        Stage.await(() -> Stage.screen(unregistered).contains("请先返回主页完成安全登记"));
        assertEquals(1, Collections.frequency(backend.requests, "POST /v1/support/diagnostics"));
    }

    @Test
    public void rechargeOpensBillingWithARecentOrRefreshedToken() throws Exception {
        SupportActivity support = Stage.open(main, "客服", SupportActivity.class);
        // The registration saved during setUp is recent, so its billing token goes into the page
        // URL unchanged and the page opens at once.
        String stored = RegistrationStore.load(context).getString("billing_token");
        Stage.tap(support, "充值");
        Intent page = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://billing.example/billing/client/#token=" + stored, page.getDataString());

        // Backdating the save time by 11 minutes makes the stored token too old. The tap then
        // refreshes the registration before it opens the page, and the opening happens later,
        // hence the await.
        RegistrationStore.preferences(context).edit()
                .putLong("registration_saved_at_ms", System.currentTimeMillis() - 11 * 60_000).commit();
        Stage.tap(support, "充值");
        Stage.await(() -> shadowOf(support).peekNextStartedActivity() != null);
        String fresh = RegistrationStore.load(context).getString("billing_token");
        assertFalse(fresh.equals(stored));
        assertEquals("https://billing.example/billing/client/#token=" + fresh,
                shadowOf(support).getNextStartedActivity().getDataString());
    }

    @Test
    public void rejectedOrUnusableTokensAreRefreshedOnceWithinTheCooldown() throws Exception {
        // Keeps the current registration JSON; the refresh below replaces it with a newer one, so
        // this copy holds the token the backend no longer accepts.
        String older = RegistrationStore.preferences(context).getString("registration", "");
        RegistrationStore.refresh(context);
        // The backend takes only the newest token: the older one gets HTTP 401, then one refresh.
        RegistrationStore.preferences(context).edit().putString("registration", older).commit();
        // First use of the older token: the refused request triggers one refresh, and the retried
        // call returns the messages.
        assertTrue(new JSONObject(SupportAccess.messages(context, 0, 0)).has("messages"));
        // The older token is put back inside the cooldown, so no second refresh is allowed and the
        // call fails with the message asking to retry later.
        RegistrationStore.preferences(context).edit().putString("registration", older).commit();
        try {
            SupportAccess.messages(context, 0, 0);
            fail();
        } catch (Exception refused) {
            assertEquals("客服身份暂时无法更新，请稍后重试", refused.getMessage());
        }
        // A stored token that reusable() refuses is refreshed before use.
        java.lang.reflect.Field session = SupportAccess.class.getDeclaredField("session");
        // Clearing the static session cache makes SupportAccess read the stored registration again
        // instead of reusing the session built above.
        session.setAccessible(true);
        session.set(null, null);
        // The token "abc." has an empty signature part, which reusable() refuses, so the call
        // refreshes the registration before use, adding exactly one register request.
        JSONObject broken = new JSONObject(older).put("support_token", "abc.");
        RegistrationStore.preferences(context).edit().putString("registration", broken.toString()).commit();
        int before = Collections.frequency(backend.requests, "POST /v1/register");
        SupportAccess.announcements(context);
        assertEquals(before + 1, Collections.frequency(backend.requests, "POST /v1/register"));
    }

    @Test
    public void reusableRules() throws Exception {
        long now = System.currentTimeMillis();
        long s = now / 1000;
        // The token from the real registration passes. The cases below each change one field from
        // the passing token: version 1, a non-blank sub and code, issued now, an hour of life, a
        // 64-byte signature and a non-blank service URL.
        assertTrue(SupportCredentialSession.reusable(RegistrationStore.load(context), now));
        assertTrue(SupportCredentialSession.reusable(credentials(1, "a", "1", s, s + 3600, 64), now));
        // A signature of 63 bytes is refused where 64 passes.
        assertFalse(SupportCredentialSession.reusable(credentials(1, "a", "1", s, s + 3600, 63), now));
        assertFalse(SupportCredentialSession.reusable(credentials(2, "a", "1", s, s + 3600, 64), now));
        assertFalse(SupportCredentialSession.reusable(credentials(1, " ", "1", s, s + 3600, 64), now));
        assertFalse(SupportCredentialSession.reusable(credentials(1, "a", "", s, s + 3600, 64), now));
        // An expiry 299 s away and one 90,001 s away are both refused, while 3600 s passes.
        assertFalse(SupportCredentialSession.reusable(credentials(1, "a", "1", s, s + 299, 64), now));
        assertFalse(SupportCredentialSession.reusable(credentials(1, "a", "1", s, s + 90_001, 64), now));
        // An issue time 301 s in the future is refused.
        assertFalse(SupportCredentialSession.reusable(credentials(1, "a", "1", s + 301, s + 3600, 64), now));
        assertFalse(SupportCredentialSession.reusable(credentials(1, "a", "1", s, s + 3600, 64)
                .put("support_service_url", " "), now));
    }

    /**
     * Builds a token in the checked shape: the unpadded base64url of the JSON payload, a dot, then
     * the unpadded base64url of a signature of the given length. Only that length varies, since
     * reusable() is given nothing to verify it against.
     */
    private static JSONObject credentials(int version, String sub, String code, long iat, long exp, int signature)
            throws Exception {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String payload = new JSONObject().put("v", version).put("sub", sub).put("code", code)
                .put("iat", iat).put("exp", exp).toString();
        return new JSONObject().put("support_service_url", "https://support.example")
                .put("support_token", encoder.encodeToString(payload.getBytes("UTF-8")) + "."
                        + encoder.encodeToString(new byte[signature]));
    }

    @Test
    public void connectedPollerNotifiesANewReplyAndReadingClearsIt() throws Exception {
        // A reply that exists before the poller starts must count as already seen.
        backend.staffReply(code, "历史回复");
        // The account needs time before the connect can succeed and start the poller.
        Stage.giveTime(backend, context, 30);
        ServiceController<EzaiVpnService> service = Stage.connect(main);
        // The baselined flag shows the poller has recorded the existing replies, so the absence
        // checks below are meaningful.
        Stage.await(() -> RegistrationStore.preferences(context).getBoolean("support_notification_baselined", false));
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        assertEquals(null, shadowOf(notifications).getNotification(1002));
        assertFalse(SupportNotificationPoller.hasUnread(context));

        backend.staffReply(code, "新的回复");
        // The poller signals the unread mark, then posts the notification.
        Stage.await(() -> Stage.screen(main).contains("客服有新回复，点按查看")
                && shadowOf(notifications).getNotification(1002) != null);
        assertEquals("客服回复了您的消息", shadowOf(notifications).getNotification(1002).extras.getString("android.text"));

        // Opening the chat marks the replies read: notification 1002 is removed and the main card
        // goes back to its normal subtitle.
        SupportActivity support = Stage.open(main, "客服", SupportActivity.class);
        Stage.await(() -> Stage.screen(support).contains("新的回复") && Stage.screen(main).contains("留言、上传日志与充值"));
        assertEquals(null, shadowOf(notifications).getNotification(1002));
        // Delivers ACTION_STOP with start id 2, then destroys the service, ending the connection
        // this test opened.
        service.withIntent(new Intent(context, EzaiVpnService.class).setAction(EzaiVpnService.ACTION_STOP)).startCommand(0, 2);
        service.destroy();
    }

    @Test
    public void markReadThroughOnlyAdvances() {
        // The latest staff reply is at 5 and read only through 3, so a reply is unread.
        RegistrationStore.preferences(context).edit().putLong("support_notification_staff_sequence", 5)
                .putLong("support_notification_read_staff_sequence", 3).commit();
        // Neither 0 nor 4 reaches 5, so a reply stays unread.
        SupportNotificationPoller.markReadThrough(context, 0);
        SupportNotificationPoller.markReadThrough(context, 4);
        assertTrue(SupportNotificationPoller.hasUnread(context));
        // 7 passes the latest staff sequence: unread clears, and the stored staff sequence is
        // raised to 7 as well.
        SupportNotificationPoller.markReadThrough(context, 7);
        assertFalse(SupportNotificationPoller.hasUnread(context));
        assertEquals(7, RegistrationStore.preferences(context).getLong("support_notification_staff_sequence", 0));
    }
}
