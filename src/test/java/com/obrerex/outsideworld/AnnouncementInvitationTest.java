/*
 * Robolectric tests for the announcement and invitation screens, run against a Backend from
 * Stage.backend() that is stopped after each test. The announcement test covers the screen before
 * registration, an empty list, showing only the newest entry, and a network failure. The
 * invitation tests cover blank input, the count of remaining tries, a successful grant that
 * reaches the main screen, the cooldown after the fifth wrong code, and how accept() orders
 * answers by serverTimeMs.
 */
package com.obrerex.outsideworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementInvitationTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Backend backend;

    /**
     * Each test gets its own backend, whose requests list records each request as its method and
     * path.
     */
    @Before public void setUp() throws Exception { backend = Stage.backend(); }
    @After public void tearDown() { backend.stop(); }

    @Test
    public void announcementsShowTheNewestOrSayWhyNot() throws Exception {
        // Opened before Stage.main(), so no registration exists; the screen asks the user to
        // register first and sends no request.
        AnnouncementActivity unregistered = Robolectric.buildActivity(AnnouncementActivity.class).setup().get();
        assertTrue(Stage.screen(unregistered).contains("请先返回主页完成安全登记"));
        assertTrue(backend.requests.isEmpty());

        // From here a registration exists, so each announcement screen fetches from the backend.
        MainActivity main = Stage.main();
        AnnouncementActivity empty = Stage.open(main, "公告", AnnouncementActivity.class);
        Stage.await(() -> Stage.screen(empty).contains("暂无公告"));
        backend.announce("维护通知", "今晚 23:00 维护");
        backend.announce("新线路上线", "已增加香港线路");
        AnnouncementActivity shown = Stage.open(main, "公告", AnnouncementActivity.class);
        Stage.await(() -> Stage.screen(shown).contains("新线路上线\n已增加香港线路"));
        assertFalse(Stage.screen(shown).contains("维护通知"));

        // Stopping the backend makes the next fetch fail; the expected text ends with
        // MainActivity.friendly's network message.
        backend.stop();
        AnnouncementActivity failed = Stage.open(main, "公告", AnnouncementActivity.class);
        Stage.await(() -> Stage.screen(failed).contains("暂时无法取得公告\n网络暂时不可用或连接超时"));
    }

    /**
     * Types the code, taps the redeem button and waits until the expected text appears.
     */
    private void redeem(InvitationActivity screen, String code, String expected) throws InterruptedException {
        Stage.input(screen).setText(code);
        Stage.tap(screen, "领取时长");
        Stage.await(() -> Stage.screen(screen).contains(expected));
    }

    @Test
    public void aRightCodeAddsTimeOnceAndWrongCodesCountDown() throws Exception {
        backend.addInvitationCode("GIFT60", 60);
        MainActivity main = Stage.main();
        InvitationActivity screen = Stage.open(main, "邀请码", InvitationActivity.class);
        Stage.await(() -> Stage.screen(screen).contains("输入六位邀请码，成功后赠送时间会加到现有时间。"));
        int redemptions = Collections.frequency(backend.requests, "POST /v1/invitation/redeem");
        Stage.input(screen).setText("  ");
        Stage.tap(screen, "领取时长");
        assertTrue(Stage.screen(screen).contains("请输入邀请码。"));
        redeem(screen, "WRONG1", "还可尝试 4 次。");
        redeem(screen, "GIFT60", "使用的邀请码：GIFT60\n已赠送 60 分钟。");
        // Exactly two posts, WRONG1 and GIFT60, reached the backend.
        assertEquals(redemptions + 2, Collections.frequency(backend.requests, "POST /v1/invitation/redeem"));
        // Refreshing the account must keep the redeemed grant on screen.
        Stage.tap(screen, "刷新账户状态");
        Stage.await(() -> !Stage.screen(screen).contains("正在确认"));
        assertTrue(Stage.screen(screen).contains("已赠送 60 分钟"));

        // Stopping and starting the main activity runs its onStart, which reloads the registration
        // and must show the 60 added minutes.
        android.app.Instrumentation host = org.robolectric.shadows.ShadowInstrumentation.getInstrumentation();
        host.callActivityOnStop(main);
        host.callActivityOnStart(main);
        assertTrue(Stage.screen(main).contains("剩余 60 分钟"));
    }

    @Test
    public void theFifthWrongCodeStartsTheCooldown() throws Exception {
        InvitationActivity screen = Stage.open(Stage.main(), "邀请码", InvitationActivity.class);
        Stage.await(() -> Stage.screen(screen).contains("输入六位邀请码"));
        for (int attempt = 4; attempt >= 1; attempt--) redeem(screen, "WRONG" + attempt, "还可尝试 " + attempt + " 次。");
        redeem(screen, "WRONG0", "输入错误已达五次，请等待 600 秒后再试。");
        assertTrue(Stage.screen(screen).contains("600 秒后可重试"));
        assertFalse(Stage.find(screen.getWindow().getDecorView(), "600 秒后可重试").isEnabled());
    }

    @Test
    public void acceptIgnoresOlderAnswersAndKeepsRedeemed() throws Exception {
        InvitationActivity screen = Stage.open(Stage.main(), "邀请码", InvitationActivity.class);
        Stage.await(() -> Stage.screen(screen).contains("输入六位邀请码"));
        long now = System.currentTimeMillis();
        // accept and render are reached by reflection so the test can feed answers with chosen
        // serverTimeMs values.
        Method accept = InvitationActivity.class.getDeclaredMethod("accept", JSONObject.class);
        Method render = InvitationActivity.class.getDeclaredMethod("render");
        accept.setAccessible(true);
        render.setAccessible(true);
        // A "held" answer stamped one minute in the past leaves the screen at its entry prompt.
        accept.invoke(screen, new JSONObject().put("state", "held").put("serverTimeMs", now - 60_000));
        render.invoke(screen);
        assertTrue(Stage.screen(screen).contains("输入六位邀请码"));
        accept.invoke(screen, new JSONObject().put("state", "redeemed").put("usedCode", "GIFT60")
                .put("grantedMinutes", 60).put("serverTimeMs", now + 10_000));
        // Although this "eligible" answer is newer than the redeemed one, the redeemed state and
        // its 60 minutes stay on screen.
        accept.invoke(screen, new JSONObject().put("state", "eligible").put("serverTimeMs", now + 20_000));
        render.invoke(screen);
        assertTrue(Stage.screen(screen).contains("已赠送 60 分钟"));
    }
}
