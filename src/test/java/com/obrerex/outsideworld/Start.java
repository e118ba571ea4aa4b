package com.obrerex.outsideworld;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Backend;

/**
 * The app's start under Robolectric (README): the backend stand-in on loopback, OutsideWorldApp,
 * then MainActivity; prints what the main screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Backend backend = Stage.backend();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Stage.await(() -> !Stage.screen(activity).contains("正在安全登记"));
        System.out.println("== 外面的世界: the main screen ==\n" + Stage.screen(activity));
        backend.stop();
    }
}
