/*
 * Launches MainActivity as the launcher would and, through the application it gets, checks what
 * ZcApp set up on start: a CrashHandler as the default handler with the application as its
 * context, and the zc_sync channel, while the attached window shows setup() ran the activity
 * through to resumed.
 */
package com.beltefen.beltefen_calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.diag.CrashHandler;

/** App start, and the README's start command: Android launches MainActivity, so ZcApp starts first. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launchStartsZcAppWithCrashHandlerAndSyncChannel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();

        ZcApp app = (ZcApp) activity.getApplication();
        // The cast itself fails if any other handler is the process default.
        CrashHandler handler = (CrashHandler) Thread.getDefaultUncaughtExceptionHandler();
        assertSame(app, handler.context);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("zc_sync"));
        assertTrue(activity.getWindow().getDecorView().isAttachedToWindow());
    }
}
