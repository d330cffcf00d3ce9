/*
 * Builds the two notification channels, zc_sync at low importance and zc_reminders at high
 * importance, and a Notification.Builder bound to the reminder channel. Each helper only creates
 * or changes a NotificationChannel object, and none of them registers it. Description, silence and
 * vibration must therefore be applied before the channel goes to NotificationManager, which keeps
 * a channel's sound as it was first created.
 */
package app.diag;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** Каналы уведомлений (Android 8+): синхронизация и напоминания. */
public abstract class NotificationHelper {

    public static final String SYNC_CHANNEL_ID = "zc_sync";
    public static final String REMINDER_CHANNEL_ID = "zc_reminders";

    public static NotificationChannel createSyncChannel() {
        return new NotificationChannel(SYNC_CHANNEL_ID, "Sync", NotificationManager.IMPORTANCE_LOW);
    }

    public static void describeChannel(NotificationChannel channel) {
        channel.setDescription("Calendar sync");
    }

    public static NotificationChannel createReminderChannel() {
        return new NotificationChannel(REMINDER_CHANNEL_ID, "Reminders", NotificationManager.IMPORTANCE_HIGH);
    }

    /** Канал без своего звука: звук напоминания играет ReminderReceiver. */
    public static void silenceChannel(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    public static void enableVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static Notification.Builder newReminderBuilder(Context context) {
        return new Notification.Builder(context, REMINDER_CHANNEL_ID);
    }

}
