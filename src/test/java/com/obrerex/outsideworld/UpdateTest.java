/*
 * Tests the update card on MainActivity against a release that the loopback backend publishes. A
 * release with a newer version code shows a card. Tapping the card downloads the package into the
 * app's files and hands it to the installer through a content URI. A release at the build's own
 * version code shows no card.
 */
package com.obrerex.outsideworld;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The published package body; the downloaded file must match it byte for byte.
     */
    private final byte[] release = "new release bytes".getBytes(StandardCharsets.UTF_8);
    private Backend backend;

    @Before public void setUp() throws Exception { backend = Stage.backend(); }
    @After public void tearDown() { backend.stop(); }

    @Test
    public void aNewerReleaseIsDownloadedAndHandedToTheInstaller() throws Exception {
        backend.publishRelease(30, "0.1.1", "修复连接问题", release);
        MainActivity main = Stage.main();
        Stage.await(() -> Stage.screen(main).contains("发现新版本 0.1.1\n修复连接问题"));
        Stage.tap(main, "发现新版本 0.1.1");
        Stage.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent installer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content://com.obrerex.outsideworld.updates/updates/outsideworld-0.1.1.apk", installer.getDataString());
        // The installer reads the package through the content URI, so the intent must grant read
        // access.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(release, java.nio.file.Files.readAllBytes(new File(main.getFilesDir(), "updates/outsideworld-0.1.1.apk").toPath()));

        // With the backend down, a second tap fails to download, and the card stays so the user
        // can try again.
        backend.stop();
        Stage.tap(main, "发现新版本 0.1.1");
        Stage.await(() -> Stage.screen(main).contains("下载失败："));
        assertTrue(Stage.screen(main).contains("发现新版本 0.1.1"));
    }

    @Test
    public void noCardWhenTheReleaseIsNotNewer() throws Exception {
        backend.publishRelease(BuildConfig.VERSION_CODE, "0.1.0", "当前版本", release);
        MainActivity main = Stage.main();
        // Waits for the release request, sleeps so its answer can arrive on a background thread,
        // then idles the main looper once so any card it posted is shown before the absence check.
        Stage.await(() -> backend.requests.contains("GET /v1/android/release"));
        Thread.sleep(200);
        Stage.await(() -> true);
        assertFalse(Stage.screen(main).contains("发现新版本"));
    }
}
