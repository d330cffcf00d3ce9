/*
 * Exercises reminder scheduling through AgendaUtils.scheduleReminders, rescheduling from the saved
 * zc_reminders list on boot broadcasts, and ReminderReceiver firing a reminder. Scheduling is
 * checked on the shadow AlarmManager and in the saved preferences; firing is checked through the
 * posted notification, the MediaPlayer instances recorded at creation, and whether the receiver's
 * PendingResult has been finished. Delayed work such as volume steps and the playback timeout runs
 * only as the test advances the main looper's clock.
 */
package com.beltefen.beltefen_calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.diag.AgendaUtils;
import app.diag.ReminderCompletionListener;

/** Scheduling reminders, restoring them after boot, and firing them. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);
    private final SharedPreferences saved = app.getSharedPreferences("zc_reminders", Context.MODE_PRIVATE);
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * An hour ahead, far enough that every alarm built from it is in the future.
     */
    private final long future = System.currentTimeMillis() + 3_600_000L;

    @Before
    public void setUp() {
        // Granted by default, so alarms are exact unless a test revokes the grant.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Records every MediaPlayer created, in order, so players.get(0) is the first one a firing
        // made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The host's part: what the player finds at the default notification sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(2)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    private String item(long at, String title) {
        // The title is spliced in unescaped, so callers pass plain words; kind silent means a
        // firing of these items plays no sound.
        return "{\"at\":" + at + ",\"kind\":\"silent\",\"mode\":\"normal\",\"title\":\"" + title + "\",\"body\":\"b\"}";
    }

    private List<ScheduledAlarm> scheduled() {
        return shadowOf(alarms).getScheduledAlarms();
    }

    private static int requestCode(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getRequestCode();
    }

    @Test
    public void scheduleSetsOneExactAlarmPerFutureItemAndSavesThem() throws Exception {
        // Of four items only A and B have an at in the future: the one at 1000 ms and the one
        // without at are dropped, and the kept ones get request codes 20000 and 20001 in list
        // order.
        AgendaUtils.scheduleReminders(app, "[" + item(future, "A") + "," + item(1000L, "past") + ","
                + "{\"title\":\"no time\"}," + item(future + 60_000L, "B") + "]");

        List<ScheduledAlarm> set = scheduled();
        assertEquals(2, set.size());
        assertEquals(20000, requestCode(set.get(0)));
        assertEquals(future, set.get(0).getTriggerAtMs());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, set.get(0).getWindowLengthMs());
        Intent second = shadowOf(set.get(1).operation).getSavedIntent();
        assertEquals(20001, requestCode(set.get(1)));
        assertEquals("B", second.getStringExtra("title"));
        // The notification id equals the alarm's request code.
        assertEquals(20001, second.getIntExtra("notifId", 0));
        assertEquals(2, saved.getInt("count", 0));
        // Only the kept items are saved, and count matches the number of alarms set.
        JSONArray kept = new JSONArray(saved.getString("items", null));
        assertEquals(2, kept.length());
        assertEquals("B", kept.getJSONObject(1).getString("title"));
    }

    @Test
    public void reschedulingCancelsEarlierAlarmsAndBadJsonCancelsAll() {
        AgendaUtils.scheduleReminders(app, "[" + item(future, "A") + "," + item(future, "B") + "]");
        // Scheduling again cancels the first two alarms instead of adding to them, leaving only C
        // at future + 5.
        AgendaUtils.scheduleReminders(app, "[" + item(future + 5, "C") + "]");
        assertEquals(1, scheduled().size());
        assertEquals(future + 5, scheduled().get(0).getTriggerAtMs());

        // Unparseable input clears everything: no alarms and a saved count of 0.
        AgendaUtils.scheduleReminders(app, "not json");
        assertEquals(0, scheduled().size());
        assertEquals(0, saved.getInt("count", -1));
    }

    @Test
    public void withoutExactAlarmGrantAlarmsAreInexact() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        AgendaUtils.scheduleReminders(app, "[" + item(future, "A") + "]");
        // Without the exact-alarm grant the alarm is still set, but with an inexact window.
        assertTrue(scheduled().get(0).getWindowLengthMs() != ShadowAlarmManager.WINDOW_EXACT);
    }

    @Test
    public void eachBootActionSchedulesTheSavedListAgain() {
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED,
                "android.intent.action.QUICKBOOT_POWERON"}) {
            ShadowAlarmManager.reset();
            // A stale count of 7 is saved with two items; after the boot broadcast both are set
            // and count becomes 2, so rescheduling counts the list, not the old number.
            saved.edit().putString("items", "[" + item(future, "A") + "," + item(future, "B") + "]")
                    .putInt("count", 7).commit();
            app.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(action, 2, scheduled().size());
            assertEquals(action, 2, saved.getInt("count", 0));
        }
    }

    @Test
    public void otherActionOrNoSavedListChangesNothing() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing saved, a boot does not even write a count.
        assertFalse(saved.contains("count"));

        saved.edit().putString("items", "[" + item(future, "A") + "]").putInt("count", 7).commit();
        // Sent straight to BootReceiver, a non-boot action sets no alarm and leaves count at 7.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED).setClass(app, BootReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, scheduled().size());
        assertEquals(7, saved.getInt("count", 0));
    }

    private ReminderReceiver receiver() {
        // Finds the ReminderReceiver instance Robolectric holds for the application, whose
        // PendingResult finished checks.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof ReminderReceiver) {
                return (ReminderReceiver) w.broadcastReceiver;
            }
        }
        throw new AssertionError("ReminderReceiver is not in the manifest");
    }

    private boolean finished() {
        BroadcastReceiver.PendingResult result = shadowOf(receiver()).getOriginalPendingResult();
        // The future is done once the receiver has finished the PendingResult it took for its
        // asynchronous work.
        return shadowOf(result).getFuture().isDone();
    }

    private void fire(Intent extras) {
        // The broadcast is addressed to ReminderReceiver explicitly, and the main looper is then
        // idled so onReceive and anything it posts with no delay both run.
        app.sendBroadcast(extras.setClass(app, ReminderReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock, running the delayed tasks that come due, such as
        // volume steps and the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void alarmFiresNotificationOnSilentChannelThenDefaultSoundUntilItCompletes() {
        // No kind or mode is given, so the firing falls back to the default sound played through a
        // MediaPlayer.
        AgendaUtils.scheduleReminders(app, "[{\"at\":" + future + ",\"title\":\"Dentist\",\"body\":\"at 10\"}]");
        shadowOf(alarms).fireAlarm(scheduled().get(0));
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // 20000 is the first request code, reused as the notification id.
        Notification n = shadowOf(nm).getNotification(20000);
        assertEquals("Dentist", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("at 10", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("zc_reminders", n.getChannelId());
        // The channel has no sound of its own because the sound comes from the player.
        assertNull(nm.getNotificationChannel("zc_reminders").getSound());

        ShadowMediaPlayer player = players.get(0);
        assertEquals(RingtoneManager.getDefaultUri(2), player.getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(AudioAttributes.USAGE_NOTIFICATION, player.getAudioAttributes().getUsage());
        assertTrue(player.getOnCompletionListener() instanceof ReminderCompletionListener);
        // Playback holds the broadcast open until the completion listener runs finishPlayback,
        // which also releases the player to END.
        assertFalse(finished());
        player.invokeCompletionListener();
        assertTrue(finished());
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        // Lets the timeout still posted for this firing run after the finish.
        idleFor(10_000);
    }

    @Test
    public void silentShowsOnlyTheNotificationTitledByLabel() {
        fire(new Intent().putExtra("kind", "silent").putExtra("label", "Call mum").putExtra("notifId", 5));
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(5);
        assertEquals("Call mum", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(players.isEmpty());
        // A silent reminder plays nothing and never goes async.
        assertFalse(shadowOf(receiver()).wentAsync());
    }

    @Test
    public void uriPlaysLoudAndRisingUntilTheTimeout() {
        Uri tone = Uri.parse("content://media/external/audio/media/7");
        // 60 s of media, so completion never comes first and the timeout ends both firings.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        fire(new Intent().putExtra("kind", "uri").putExtra("value", tone.toString()).putExtra("mode", "loud"));
        ShadowMediaPlayer loud = players.get(0);
        assertEquals(tone, loud.getSourceUri());
        assertEquals(AudioAttributes.USAGE_ALARM, loud.getAudioAttributes().getUsage());
        assertEquals(1f, loud.getLeftVolume(), 0f);
        // Lets the loud firing time out before the rising one starts.
        idleFor(10_000);

        fire(new Intent().putExtra("kind", "uri").putExtra("value", tone.toString()).putExtra("mode", "rising"));
        ShadowMediaPlayer rising = players.get(1);
        // VolumeStep sets step/24, so the rising firing starts at 0, is at 0.5 (step 12) after 3 s
        // and at 1 (step 24) after 6 s.
        assertEquals(0f, rising.getLeftVolume(), 0f);
        idleFor(3000);
        assertEquals(0.5f, rising.getLeftVolume(), 0.001f);
        idleFor(3000);
        assertEquals(1f, rising.getLeftVolume(), 0f);
        assertFalse(finished());
        // 3000 + 3000 + 3500 = 9500 ms: the sound is still playing at 6 s and finished by 9.5 s.
        idleFor(3500);
        assertTrue(finished());
        assertEquals(ShadowMediaPlayer.State.END, rising.getState());
    }

    private static String lastLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("zcReminder");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void missingRawOrUnopenableUriFallsBackToRingtone() {
        fire(new Intent().putExtra("kind", "raw").putExtra("value", "no_such_sound"));
        // A raw name with no matching resource falls back to a Ringtone on the default sound,
        // logged with the outcome after the arrow.
        assertEquals("Ringtone fallback " + RingtoneManager.getDefaultUri(2) + " -> true", lastLog());
        // A ringtone has no completion: the timeout ends it.
        assertFalse(finished());
        idleFor(9500);
        assertTrue(finished());

        Uri broken = Uri.parse("content://media/external/audio/media/404");
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, broken), new IOException("gone"));
        fire(new Intent().putExtra("kind", "uri").putExtra("value", broken.toString()));
        // An IOException while opening the URI also falls back, this time on the broken URI
        // itself; with false after the arrow, finished() is true right after firing, with no
        // timeout to wait for.
        assertEquals("Ringtone fallback " + broken + " -> false", lastLog());
        assertTrue(finished());
    }
}
