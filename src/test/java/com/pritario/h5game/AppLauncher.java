/*
 * Drives the start-up chain under Robolectric without asserting anything. Each activity is built
 * through setup, which runs create, start and resume. The main looper is drained so posted work
 * runs, and each recorded startActivity intent is followed until an activity starts nothing.
 */
package com.pritario.h5game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.pritario.h5game.activity.XieYiActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as Android does: MainAplication, then the launcher activity; agrees to the
 * privacy dialog and launches each activity that the app starts, until the game URL is loaded.
 * Run: mvn -q test -Dtest=AppLauncher -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        Activity activity = Robolectric.buildActivity(XieYiActivity.class).setup().get();
        // If no dialog has been shown, getLatestAlertDialog returns null and this line throws.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // getNextStartedActivity consumes the recorded intent, so each start is followed once. The
        // loop ends when the newest activity starts nothing.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
