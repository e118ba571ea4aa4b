/*
 * Robolectric tests for RegistrationStore and the main screen's account row, run against a Backend
 * that records requests. They cover registration at start, a refresh that shows added time,
 * getting the same activation code back, and the network message after the backend stops. They
 * also check that a refusal is sent once while an unreachable bootstrap is tried three times,
 * countdown rounding, expiry given in seconds or milliseconds, and the ten-minute window for
 * reusing billing.
 */
package com.obrerex.outsideworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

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
import standin.ShadowAndroidbridge;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private Backend backend;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception { backend = Stage.backend(); }
    @After public void tearDown() { backend.stop(); }

    /**
     * Counts only the register posts the backend received.
     */
    private long registrations() {
        return Collections.frequency(backend.requests, "POST /v1/register");
    }

    @Test
    public void mainScreenRegistersRefreshesAndExplainsAFailure() throws Exception {
        // A new account has no time yet, so the screen shows it as expired.
        MainActivity activity = Stage.main();
        assertTrue(Stage.screen(activity).contains("已到期"));
        JSONObject first = RegistrationStore.load(context);
        // Ninety minutes of time is shown as 2 hours, because the countdown rounds 1.5 hours up.
        Stage.giveTime(backend, context, 90);
        Stage.tap(activity, "↻ 刷新状态");
        Stage.await(() -> Stage.screen(activity).contains("剩余 2 小时"));
        // The same device gets the same account back.
        assertEquals(first.getString("activation_code"), RegistrationStore.load(context).getString("activation_code"));

        // With the backend stopped, a refresh shows the network message and the refresh control
        // stays on screen.
        backend.stop();
        Stage.tap(activity, "↻ 刷新状态");
        Stage.await(() -> Stage.screen(activity).contains("网络暂时不可用或连接超时，请检查网络后重试。"));
        assertTrue(Stage.screen(activity).contains("↻ 刷新状态"));
    }

    @Test
    public void transientFailuresAreTriedThreeTimesOthersOnce() throws Exception {
        // The first registration makes the later calls renewals; the baseline is taken after it.
        RegistrationStore.refresh(context);
        long before = registrations();
        // A refusal (HTTP 404 from a wrong bootstrap path) is not transient.
        System.setProperty(ShadowAndroidbridge.BOOTSTRAP, backend.url() + "/nothing");
        // The ShadowAndroidbridge.BOOTSTRAP property points the bridge at a path with no register
        // route, so the call must fail with HTTP 404.
        try {
            RegistrationStore.refresh(context);
            fail();
        } catch (Exception refused) {
            assertTrue(refused.getMessage().contains("HTTP 404"));
        }
        // Only one post reaches the wrong path, because a refusal is not retried.
        assertEquals(1, Collections.frequency(backend.requests, "POST /nothing/v1/register"));
        // No backend at all: all bootstrap mirrors failed, tried three times.
        System.setProperty(ShadowAndroidbridge.BOOTSTRAP, "http://127.0.0.1:1");
        // The timer starts after the bootstrap has been pointed at port 1 on the loopback address,
        // so every attempt fails to connect.
        long start = System.currentTimeMillis();
        try {
            RegistrationStore.refresh(context);
            fail();
        } catch (Exception unreachable) {
            assertTrue(unreachable.getMessage().contains("all bootstrap mirrors failed"));
        }
        // Taking at least 2,100 ms shows there are waits between the attempts.
        assertTrue(System.currentTimeMillis() - start >= 2_100);
        // No register post reached the real path, and the stored registration survives the
        // failures.
        assertEquals(before, registrations());
        assertNotNull(RegistrationStore.load(context));
    }

    @Test
    public void countdownRoundsUpAndExpiryTakesSecondsOrMilliseconds() throws Exception {
        long now = System.currentTimeMillis();
        // 1,700,000,000 is read as seconds and multiplied by 1000, 12,000,000,000 is kept as
        // milliseconds, and a negative value gives 0.
        assertEquals(1_700_000_000_000L, RegistrationStore.expiryMillis(1_700_000_000L));
        assertEquals(12_000_000_000L, RegistrationStore.expiryMillis(12_000_000_000L));
        assertEquals(0L, RegistrationStore.expiryMillis(-5));
        // null gives "not yet registered", an expiry of 0 gives "no time limit", and a past expiry
        // gives "expired".
        assertEquals("尚未登记", RegistrationStore.countdown(null));
        assertEquals("不限时", RegistrationStore.countdown(new JSONObject().put("expiry_time", 0)));
        assertEquals("已到期", RegistrationStore.countdown(new JSONObject().put("expiry_time", now - 1_000)));
        // 61 seconds left rounds up to 2 minutes.
        assertEquals("剩余 2 分钟", RegistrationStore.countdown(new JSONObject().put("expiry_time", now + 61_000)));
        assertEquals("剩余 2 小时", RegistrationStore.countdown(new JSONObject().put("expiry_time", now + 90 * 60_000)));
        // 25 hours, given as seconds, rounds up to 2 days.
        assertEquals("剩余 2 天", RegistrationStore.countdown(
                new JSONObject().put("expiry_time", (now + 25 * 3_600_000L) / 1000)));
    }

    @Test
    public void billingIsReusedOnlyWithinTenMinutesOfSaving() throws Exception {
        JSONObject registration = RegistrationStore.refresh(context);
        // Billing is returned right after a refresh, but not for a registration without billing
        // data.
        assertNotNull(RegistrationStore.recentBilling(context, registration));
        assertNull(RegistrationStore.recentBilling(context, new JSONObject()));
        long now = System.currentTimeMillis();
        // A save time 11 minutes old is outside the ten-minute window.
        RegistrationStore.preferences(context).edit().putLong("registration_saved_at_ms", now - 11 * 60_000).commit();
        assertNull(RegistrationStore.recentBilling(context, registration));
        // A save time one minute in the future is also refused.
        RegistrationStore.preferences(context).edit().putLong("registration_saved_at_ms", now + 60_000).commit();
        assertNull(RegistrationStore.recentBilling(context, registration));
    }
}
