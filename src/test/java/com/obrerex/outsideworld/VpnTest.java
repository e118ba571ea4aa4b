/*
 * Drives EzaiVpnService through MainActivity taps and direct service starts, with shadowed
 * VpnService classes, and checks the shown state, the state images, notification 1001, the
 * diagnostic log and EzaiVpnService.runtimeSnapshot(). Every test starts the loopback backend and
 * the app's first registration. An account given time connects, and one without time ends in the
 * no-config error. Probes go to PROBE_BASE, which Stage points at the backend; some tests repoint
 * it at their own server or at a missing path to force a probe outcome.
 */
package com.obrerex.outsideworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
        activity = Stage.main();
    }

    @After public void tearDown() { backend.stop(); }

    @Test
    public void connectAndDisconnectFromTheMainScreen() throws Exception {
        Stage.giveTime(backend, activity, 90);
        ServiceController<EzaiVpnService> service = Stage.connect(activity);
        Stage.await(() -> Stage.screen(activity).contains("安全连接已建立"));
        assertTrue(Stage.images(activity.getWindow().getDecorView()).contains(R.drawable.state_connected));
        // The builder that the service established, with the session name and addresses it was
        // given.
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.established;
        assertEquals("外面的世界", tun.session);
        assertTrue(tun.addresses.contains("172.19.0.1/30"));
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertEquals("安全连接已建立", shadowOf(notifications).getNotification(1001).extras.getString("android.text"));
        // A connected service polls the support messages, and the core writes its own lines into
        // the diagnostic log.
        Stage.await(() -> backend.requests.contains("GET /v1/support/messages"));
        Stage.await(() -> Stage.log(activity).contains("[core] tun opened"));
        ConnectionDetailsActivity details = Stage.open(Stage.open(activity, "其他", OtherActivity.class),
                "连接详情", ConnectionDetailsActivity.class);
        // The details screen shows the connected state, an HH:mm:ss duration and the build's
        // version string.
        assertTrue(Stage.screen(details).matches("(?s).*已连接\n连接时长\n\\d\\d:\\d\\d:\\d\\d.*0\\.1\\.0-test29-debug.*"));
        // A reconnect passes through connecting and keeps the time it was first connected.
        long since = EzaiVpnService.runtimeSnapshot().connectedSinceMs;
        // A second start command reconnects; the second generate_204 probe, together with a
        // connected state, marks the end of that start.
        service.startCommand(0, 2);
        Stage.await(() -> Collections.frequency(backend.requests, "GET /generate_204") == 2
                && "connected".equals(EzaiVpnService.runtimeSnapshot().state));
        assertEquals(since, EzaiVpnService.runtimeSnapshot().connectedSinceMs);

        // Records the log length so the check after the disconnect looks only at lines written
        // after this point.
        int mark = Stage.log(activity).length();
        Stage.tap(activity, "断开");
        // Robolectric records the started service intent without running it, so the stop intent is
        // delivered to the existing controller by hand.
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service.withIntent(stop).startCommand(0, 3);
        Stage.await(() -> Stage.screen(activity).contains("已断开"));
        assertTrue(Stage.images(activity.getWindow().getDecorView()).contains(R.drawable.state_disconnected));
        assertNull(shadowOf(notifications).getNotification(1001));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The core is closed and its log stream stopped with it.
        assertTrue(Stage.log(activity).contains("disconnected: 已断开"));
        assertTrue(!Stage.log(activity).substring(mark).contains("[core]"));
        assertEquals(0, EzaiVpnService.runtimeSnapshot().connectedSinceMs);
        // Advances the details screen's looper by a second so its pending updates run before its
        // text is read.
        shadowOf(details.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(Stage.screen(details).contains("未连接"));
        service.destroy();
    }

    /** A disconnect while the probes run: the start ends without a report, whether they then pass or fail. */
    @Test
    public void aDisconnectDuringTheProbesStaysDisconnected() throws Exception {
        Stage.giveTime(backend, activity, 30);
        for (boolean pass : new boolean[] {true, false}) {
            CountDownLatch probing = new CountDownLatch(1);
            CountDownLatch stopped = new CountDownLatch(1);
            // Binds to an ephemeral loopback port. Each probe blocks until the test counts down
            // stopped, at most four seconds, then answers 404 when failing, or 204 for
            // generate_204 and 200 for other paths when passing.
            HttpServer probes = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            probes.createContext("/", exchange -> {
                probing.countDown();
                try { stopped.await(4, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
                exchange.sendResponseHeaders(!pass ? 404
                        : exchange.getRequestURI().getPath().equals("/generate_204") ? 204 : 200, -1);
                exchange.close();
            });
            probes.start();
            System.setProperty(EzaiVpnService.PROBE_BASE, "http://127.0.0.1:" + probes.getAddress().getPort());
            ServiceController<EzaiVpnService> service = Stage.connect(activity);
            // Waits until a probe is in flight, so the disconnect below lands while the start
            // thread is still probing.
            Stage.await(() -> probing.getCount() == 0);
            Stage.tap(activity, "断开");
            service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
            // Lets the held probe answer only after the stop has been handled.
            stopped.countDown();
            // Joins the start thread by its name so its outcome is settled before the state is
            // checked.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("ezai-vpn-start")) thread.join();
            }
            assertEquals("disconnected", EzaiVpnService.runtimeSnapshot().state);
            Stage.await(() -> Stage.screen(activity).contains("已断开"));
            assertNull(shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1001));
            probes.stop(0);
            service.destroy();
        }
    }

    @Test
    public void anExpiredAccountEndsInTheExpiryError() throws Exception {
        // No time was given, so the account has no usable config.
        ServiceController<EzaiVpnService> service = Stage.connect(activity);
        Stage.await(() -> Stage.screen(activity).contains("没有可用的安全连接配置"));
        assertTrue(Stage.images(activity.getWindow().getDecorView()).contains(R.drawable.state_error));
        service.destroy();
    }

    /** A config the core refuses, and a probe that fails: each ends in error with the core closed. */
    @Test
    public void startFailuresEndInErrorWithTheCoreClosed() throws Exception {
        // This service is started directly, not through MainActivity, so consent is given here.
        ShadowVpnService.giveConsent();
        // A config whose inbounds list is empty is refused because it has no tun inbound.
        Intent refused = new Intent(activity, EzaiVpnService.class).setAction(EzaiVpnService.ACTION_START)
                .putExtra(EzaiVpnService.EXTRA_CONFIG, "{\"inbounds\":[]}");
        Robolectric.buildService(EzaiVpnService.class, refused).create().startCommand(0, 1);
        Stage.await(() -> Stage.screen(activity).contains("连接失败：config has no tun inbound"));
        assertCoreClosed();

        Stage.giveTime(backend, activity, 30);
        // Points the probes at a path the backend does not serve, so the connect fails with HTTP
        // 404.
        System.setProperty(EzaiVpnService.PROBE_BASE, backend.url() + "/nothing");
        // Reuses the same intent, with the registration's config in place of the refused one.
        Intent start = refused.putExtra(EzaiVpnService.EXTRA_CONFIG, RegistrationStore.load(activity).getString("config"));
        Robolectric.buildService(EzaiVpnService.class, start).create().startCommand(0, 1);
        Stage.await(() -> Stage.screen(activity).contains("无法通过 Reality 访问互联网：线路探测返回 HTTP 404"));
        assertTrue(Stage.images(activity.getWindow().getDecorView()).contains(R.drawable.state_error));
        assertCoreClosed();
    }

    /** No core answers: the app's own log subscription is refused. */
    private void assertCoreClosed() throws Exception {
        // A fresh log subscription is refused when no core is listening. Deleting the log
        // afterwards keeps a later check from matching this line.
        DiagnosticLogs logs = new DiagnosticLogs(activity);
        logs.start();
        Stage.await(() -> Stage.log(activity).contains("核心日志订阅中断（不代表VPN断线）：CONNECTION_REFUSED"));
        logs.stop();
        java.nio.file.Files.delete(new java.io.File(DiagnosticLogs.directory(activity), "client.log").toPath());
    }
}
