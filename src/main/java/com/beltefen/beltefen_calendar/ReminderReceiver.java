/*
 * Fires a reminder. It posts a notification built from the intent extras, each with a fallback,
 * and then plays the sound without blocking onReceive. goAsync keeps the broadcast open while a
 * MediaPlayer, or failing that a Ringtone, plays. playerData, ringtoneData, reminderContext and
 * pendingResult are handed to the completion listener, the volume steps and the 9500 ms timeout
 * task. finishPlayback, guarded by reminderContext.finished, releases the sound and ends the
 * broadcast.
 */
package com.beltefen.beltefen_calendar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.diag.DiagLog;
import app.diag.NotificationHelper;
import app.diag.ReminderCompletionListener;

import lang.ReminderContext;
import lang.ReminderData;

import playback.PlaybackTimeout;
import playback.VolumeStep;

// Срабатывание напоминания: уведомление и, если вид звука не "silent", проигрывание звука.
public final class ReminderReceiver extends BroadcastReceiver {
    public static final int defaultValue = 0;
    
    /**
     * The finished flag lets only the first call do work, so repeated calls do nothing. Each
     * release step has its own try, so pendingResult.finish is reached even if stopping the player
     * throws.
     */
    public static final void finishPlayback(final ReminderContext reminderContext, final ReminderData playerData, final ReminderData ringtoneData, final PendingResult pendingResult) {
        if (!reminderContext.finished) {
            reminderContext.finished = true;
            try {
                final MediaPlayer mediaPlayer = (MediaPlayer)playerData.value;
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                }
            }
            catch (final Exception ex) {
            }
            try {
                final Ringtone ringtone = (Ringtone)ringtoneData.value;
                if (ringtone != null) {
                    ringtone.stop();
                }
            }
            catch (final Exception ex2) {
            }
            try {
                pendingResult.finish();
            }
            catch (final Exception ex3) {
            }
        }
    }
    
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // Missing extras fall back as follows: kind to default, value to empty, mode to normal,
        // title to label and then to Reminder, and body to "It works!".
        final String kindExtra = intent.getStringExtra("kind");
        String kind;
        if (kindExtra == null) {
            kind = "default";
        }
        else {
            kind = kindExtra;
        }
        final String valueExtra = intent.getStringExtra("value");
        String value;
        if (valueExtra == null) {
            value = "";
        }
        else {
            value = valueExtra;
        }
        final String modeExtra = intent.getStringExtra("mode");
        String mode;
        if (modeExtra == null) {
            mode = "normal";
        }
        else {
            mode = modeExtra;
        }
        final String titleExtra = intent.getStringExtra("title");
        String title;
        if (titleExtra == null) {
            title = intent.getStringExtra("label");
            if (title == null) {
                title = "Reminder";
            }
        }
        else {
            title = titleExtra;
        }
        final String bodyExtra = intent.getStringExtra("body");
        String body;
        if (bodyExtra == null) {
            body = "It works!";
        }
        else {
            body = bodyExtra;
        }
        // Reminders sent without notifId all use 7814, so a later one replaces the earlier
        // notification.
        final int notifId = intent.getIntExtra("notifId", 7814);
        DiagLog.info(context, "reminder", "сработало kind=" + kind + " mode=" + mode + " id=" + notifId);
        final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and up the channel is built and registered before notify, because
        // notifications there need a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = NotificationHelper.createReminderChannel();
            NotificationHelper.silenceChannel(channel);
            NotificationHelper.enableVibration(channel);
            nm.createNotificationChannel(channel);
        }
        final Intent launchIntent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every reminder reuse one PendingIntent
        // that opens MainActivity. FLAG_IMMUTABLE is required on API 31 and up.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = NotificationHelper.newReminderBuilder(context);
        }
        else {
            builder = new Notification.Builder(context);
        }
        nm.notify(notifId, builder.setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title).setContentText(body).setAutoCancel(true).setContentIntent(contentIntent).build());
        // A silent reminder returns before goAsync, so the broadcast ends normally once the
        // notification is posted.
        if (kind.equals("silent")) {
            return;
        }
        // Mode loud plays with alarm usage, and every other mode plays with notification usage.
        final AudioAttributes attributes = new AudioAttributes.Builder().setUsage(mode.equals("loud") ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        // The sound can outlive onReceive from here on. Every later path must reach finishPlayback
        // or hand the holders to a task that can, or the broadcast stays open.
        final PendingResult pendingResult = this.goAsync();
        final Handler handler = new Handler(Looper.getMainLooper());
        final ReminderData playerData = new ReminderData();
        final ReminderData ringtoneData = new ReminderData();
        final ReminderContext reminderContext = new ReminderContext();
        MediaPlayer player = null;
        try {
            // Kind raw looks up a bundled resource by name, kind uri opens the given uri, and any
            // other kind opens the default notification sound. On failure the partly built player
            // is released and playerData stays empty.
            if (kind.equals("raw")) {
                final int identifier = context.getResources().getIdentifier(value, "raw", context.getPackageName());
                if (identifier == 0) {
                    player = null;
                }
                else {
                    player = MediaPlayer.create(context, identifier, attributes, AudioManager.AUDIO_SESSION_ID_GENERATE);
                }
            }
            else if (kind.equals("uri")) {
                player = new MediaPlayer();
                player.setAudioAttributes(attributes);
                player.setDataSource(context, Uri.parse(value));
                player.prepare();
            }
            else {
                player = new MediaPlayer();
                player.setAudioAttributes(attributes);
                player.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                player.prepare();
            }
            playerData.value = player;
        }
        catch (final Exception e) {
            Log.w("zcReminder", "MediaPlayer " + kind + " failed: " + e);
            if (player != null) {
                player.release();
            }
        }
        try {
            // An empty playerData, from an unknown raw name or a failed prepare, falls back to a
            // Ringtone. It uses the value uri only when kind is uri and the value is non-empty,
            // and the default notification sound otherwise.
            if (playerData.value == null) {
                Uri uri;
                if (kind.equals("uri") && value.length() > 0) {
                    uri = Uri.parse(value);
                }
                else {
                    uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                final Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
                if (ringtone != null) {
                    try {
                        // This call has its own try, so a failure to set attributes still lets the
                        // ringtone play.
                        ringtone.setAudioAttributes(attributes);
                    }
                    catch (final Exception ex2) {}
                    ringtone.play();
                }
                ringtoneData.value = ringtone;
                Log.i("zcReminder", "Ringtone fallback " + uri + " -> " + (ringtone != null));
                // With neither a player nor a ringtone there is nothing to wait for, so the
                // broadcast ends here.
                if (ringtoneData.value == null) {
                    finishPlayback(reminderContext, playerData, ringtoneData, pendingResult);
                    return;
                }
            }
            else {
                final MediaPlayer mp = (MediaPlayer)playerData.value;
                if (mode.equals("rising")) {
                    // Rising mode starts silent. Step i is posted at 250*i ms, so step 24 lands at
                    // 6000 ms, before the 9500 ms timeout.
                    mp.setVolume(0.0f, 0.0f);
                    // Нарастание громкости: 24 шага через каждые 250 мс.
                    for (int i = 1; i <= 24; i++) {
                        handler.postDelayed(new VolumeStep(i, playerData), 250L * i);
                    }
                }
                else {
                    mp.setVolume(1.0f, 1.0f);
                }
                // The listener is set before start, so even a very short sound is observed.
                mp.setOnCompletionListener(new ReminderCompletionListener(reminderContext, playerData, ringtoneData, pendingResult));
                mp.start();
                Log.i("zcReminder", "MediaPlayer playing " + kind + "/" + mode);
            }
            // The timeout is posted on both the player path and the ringtone path. The ringtone
            // path sets no completion listener, so this task is its only scheduled end.
            handler.postDelayed(new PlaybackTimeout(reminderContext, playerData, ringtoneData, pendingResult, 3), 9500L);
            return;
        }
        catch (final Exception e) {
            // A failure while starting playback falls through to finishPlayback so the broadcast
            // does not stay open.
            Log.w("zcReminder", "playback failed: " + e);
        }
        finishPlayback(reminderContext, playerData, ringtoneData, pendingResult);
    }
}
