/*
 * Runs at application start. It installs a CrashHandler as the default uncaught-exception handler,
 * giving it the handler that was there before. On API 26 and up it also registers a channel that
 * NotificationHelper builds and describes.
 */
package com.beltefen.beltefen_calendar;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import app.diag.CrashHandler;
import app.diag.NotificationHelper;

public final class ZcApp extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();
        Context context = this.getApplicationContext();
        // The previous handler is read before being replaced so the CrashHandler still holds it.
        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context, defaultUncaughtExceptionHandler));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager systemService = this.getSystemService(NotificationManager.class);
            final NotificationChannel channel = NotificationHelper.createSyncChannel();
            NotificationHelper.describeChannel(channel);
            systemService.createNotificationChannel(channel);
        }
    }
    
}
