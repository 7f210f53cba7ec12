/*
 * Checks application start-up and the privacy-consent flow. Each activity is started through
 * start(), which records its controller for teardown and drains the main looper. next() then reads
 * which activity it launched. MainAplication's background work is awaited by queueing an empty
 * task behind it on AsyncTask's serial executor.
 */
package com.pritario.h5game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.pritario.h5game.activity.MainActivity;
import com.pritario.h5game.activity.SplashActivity;
import com.pritario.h5game.activity.XieYiActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The application and the privacy agreement; NativeBridgeTest goes on from the game screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Controllers of the activities this test started. All are destroyed after the test, in the
     * order they were started.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void destroyActivities() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Waits for MainAplication's background task: AsyncTask runs its tasks one after another.
     */
    static void awaitAppBackgroundTask() throws Exception {
        // An empty task; on the serial executor it completes only after every task queued before
        // it has run.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        // The ten-second limit turns a hung background task into a TimeoutException instead of a
        // test that never ends.
        after.get(10, TimeUnit.SECONDS);
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        // Runs any work the activity posted to the main looper during start-up before the caller
        // inspects it.
        GameScreenTestBase.idle();
        return controller.get();
    }

    private static void answerPrivacyDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        GameScreenTestBase.idle();
    }

    private static Class<?> next(Activity from) throws ClassNotFoundException {
        // Consumes the next recorded start and returns null when the activity started nothing.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : Class.forName(intent.getComponent().getClassName());
    }

    @Test
    public void applicationStartsChannelSdkAndBuildsWebCacheInBackground() throws Exception {
        // Waits first, because the cache log line is written by the background task.
        awaitAppBackgroundTask();
        MainAplication app = (MainAplication) RuntimeEnvironment.getApplication();
        assertSame(app, MainAplication.getContextObject());
        assertTrue(GameScreenTestBase.logged("ChannelSdk", "init: com.pritario.h5game"));
        assertTrue(GameScreenTestBase.logged("WebViewCache", "init: " + new File(app.getFilesDir(), "webview_cache")));
    }

    @Test
    public void agreeingGoesOnThroughSplashToTheGameAndIsKept() throws Exception {
        XieYiActivity privacy = start(XieYiActivity.class, null);
        answerPrivacyDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(SplashActivity.class, next(privacy));
        assertTrue(privacy.isFinishing());

        SplashActivity splash = start(SplashActivity.class, null);
        assertEquals(MainActivity.class, next(splash));
        assertTrue(splash.isFinishing());

        // Clears the recorded dialogs. A null below then proves the second XieYiActivity showed no
        // dialog, because the consent from the first run was kept.
        ShadowAlertDialog.reset();
        XieYiActivity again = start(XieYiActivity.class, null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(SplashActivity.class, next(again));
    }

    @Test
    public void decliningClosesTheApp() throws Exception {
        XieYiActivity privacy = start(XieYiActivity.class, null);
        answerPrivacyDialog(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(privacy.isFinishing());
        // Declining finishes the activity without starting any other.
        assertNull(next(privacy));
    }
}
