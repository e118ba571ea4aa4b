/*
 * Robolectric test of a cold start of MainActivity: it checks for the title, the connect button,
 * the refresh control, the four cards, the logo and the disconnected image, then waits for the
 * automatic registration and the start entry in the log.
 */
package com.obrerex.outsideworld;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private Backend backend;

    @Before public void setUp() throws Exception { backend = Stage.backend(); }
    @After public void tearDown() { backend.stop(); }

    @Test
    public void startShowsTheMainScreenAndLogsTheStart() throws Exception {
        // setup() runs create, start and resume, so onCreate begins registering because nothing is
        // stored yet.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String screen = Stage.screen(activity);
        for (String part : new String[]{"外面的世界", "连接", "↻ 刷新状态", "客服", "公告", "邀请码", "其他"}) {
            assertTrue(part + " in\n" + screen, screen.contains(part));
        }
        // Checks the drawables actually shown in the view tree, not only the texts.
        assertTrue(Stage.images(activity.getWindow().getDecorView())
                .containsAll(java.util.List.of(R.drawable.app_logo, R.drawable.state_disconnected)));
        // A first start registers by itself; a new account has no time left.
        Stage.await(() -> Stage.screen(activity).contains("已到期"));
        // Stage.log reads the diagnostic log, which must record the client start under the app
        // tag.
        assertTrue(Stage.log(activity).contains("[app] 客户端启动"));
    }
}
