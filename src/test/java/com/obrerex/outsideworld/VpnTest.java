package com.obrerex.outsideworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.Backend;
import standin.ShadowVpnService;
import standin.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    private Backend backend;
    private MainActivity activity;

    @Before public void setUp() throws Exception {
        backend = Stage.backend();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Stage.await(() -> Stage.screen(activity).contains("已到期"));
    }

    @After public void tearDown() { backend.stop(); }

    /** Taps 连接, gives consent and runs the service that MainActivity started. */
    private ServiceController<EzaiVpnService> connect() {
        Stage.tap(activity, "连接");
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ShadowVpnService.giveConsent();
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(EzaiVpnService.ACTION_START, start.getAction());
        return Robolectric.buildService(EzaiVpnService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void connectAndDisconnectFromTheMainScreen() throws Exception {
        Stage.giveTime(backend, activity, 90);
        ServiceController<EzaiVpnService> service = connect();
        Stage.await(() -> Stage.screen(activity).contains("安全连接已建立"));
        assertTrue(Stage.images(activity.getWindow().getDecorView()).contains(R.drawable.state_connected));
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.established;
        assertEquals("外面的世界", tun.session);
        assertTrue(tun.addresses.contains("172.19.0.1/30"));
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertEquals("安全连接已建立", shadowOf(notifications).getNotification(1001).extras.getString("android.text"));
        Stage.await(() -> backend.requests.contains("GET /v1/support/messages"));
        Stage.await(() -> Stage.log(activity).contains("[core] tun opened"));

        Stage.tap(activity, "断开");
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service.withIntent(stop).startCommand(0, 2);
        Stage.await(() -> Stage.screen(activity).contains("已断开"));
        assertTrue(Stage.images(activity.getWindow().getDecorView()).contains(R.drawable.state_disconnected));
        assertNull(shadowOf(notifications).getNotification(1001));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The core is closed and its log stream stopped with it.
        assertTrue(Stage.log(activity).contains("disconnected: 已断开"));
        assertTrue(!Stage.log(activity).contains("[core] service closed"));
        service.destroy();
    }

    @Test
    public void anExpiredAccountEndsInTheExpiryError() throws Exception {
        ServiceController<EzaiVpnService> service = connect();
        Stage.await(() -> Stage.screen(activity).contains("没有可用的安全连接配置"));
        assertTrue(Stage.images(activity.getWindow().getDecorView()).contains(R.drawable.state_error));
        service.destroy();
    }
}
