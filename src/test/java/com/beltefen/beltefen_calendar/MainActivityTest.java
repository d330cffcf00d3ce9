/*
 * Drives MainActivity's method channel and its intent, activity-result and lifecycle callbacks
 * under Robolectric: links from launch and new intents, the sound and file pickers, sound preview,
 * reminder scheduling and the diagnostics switch. Each test launches the activity through setup(),
 * calls methods on activity.methodChannel with a callback that stores replies, and inspects
 * shadows of the activity, content resolver, media player and AlarmManager. Replies that wait on a
 * picker arrive only after the test feeds a result back with receiveResult.
 */
package com.beltefen.beltefen_calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.diag.DiagLog;
import app.diag.DiagLogTest;

/** MainActivity's bridge, with the Flutter side played through the stand-in channel. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String PAIR = "zhedorcalendar://pair?code=42";
    /**
     * Replies are kept in arrival order; call and the picker tests take them from the front.
     */
    private final List<Object> replies = new ArrayList<>();

    @Before
    public void flagNotRead() {
        // Clears DiagLog's cached flag so diagSwitchesTheDiskLog reads the preference afresh.
        DiagLog.enabled = null;
    }

    private static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Sends the method to the activity's channel with replies::add as the callback; an answer
     * given at once is taken out and returned, otherwise "no reply" comes back and the later
     * answer waits in replies.
     */
    private Object call(MainActivity activity, String method, Object arguments) {
        activity.methodChannel.call(method, arguments, replies::add);
        return replies.isEmpty() ? "no reply" : replies.remove(0);
    }

    @Test
    public void coldStartByPairLinkAnswersLink() {
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(PAIR))).get();
        // A cold start by the pair link keeps that link for a later link call; an unknown method
        // is answered with null.
        assertEquals(PAIR, call(activity, "link", null));
        assertNull(call(activity, "unknown", null));
    }

    @Test
    public void pairLinkOnNewIntentIsSentToFlutterOtherLinksAreNot() {
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        // Started without a link, link answers null; later intents are pushed instead, and of the
        // two only the pair link goes out, as one link call carrying the URI.
        assertNull(call(activity, "link", null));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zhedorcalendar://event?id=1")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(PAIR)));

        assertEquals(1, activity.methodChannel.sentToFlutter.size());
        assertEquals("link", activity.methodChannel.sentToFlutter.get(0)[0]);
        assertEquals(PAIR, activity.methodChannel.sentToFlutter.get(0)[1]);
    }

    @Test
    public void soundPickAnswersUriAndTitleOrNullWhenCancelled() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        ShadowActivity shadow = shadowOf(activity);
        Uri sound = Uri.parse("content://media/internal/audio/media/3");

        // pickSound returns without answering; the reply comes only once the picker's result is
        // fed back.
        assertEquals("no reply", call(activity, "pickSound", null));
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // The two pickers start with different request codes, 7811 here and 7812 for the file
        // picker.
        assertEquals(7811, started.requestCode);
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, started.intent.getAction());
        shadow.receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        assertEquals(Map.of("uri", sound.toString(), "title", "Phone sound"), replies.remove(0));

        call(activity, "pickSound", null);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Cancelling with no data answers null, so the waiting call still gets a reply.
        assertNull(replies.remove(0));
    }

    @Test
    public void filePickAnswersUriAndDisplayName() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        ShadowActivity shadow = shadowOf(activity);
        Uri file = Uri.parse("content://com.android.providers.downloads.documents/document/9");
        // The cursor override gives the URI one row whose _display_name is column 0 with the value
        // chime.ogg, and -1 for any other column.
        shadowOf(activity.getContentResolver()).setCursor(file, new BaseCursor() {
            @Override
            public int getColumnIndex(String column) {
                return "_display_name".equals(column) ? 0 : -1;
            }

            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public String getString(int column) {
                return "chime.ogg";
            }

            @Override
            public void close() {
            }
        });

        call(activity, "pickFile", null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(7812, started.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        assertEquals("audio/*", started.intent.getType());
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(file));
        // The title comes from the display name read through that cursor.
        assertEquals(Map.of("uri", file.toString(), "title", "chime.ogg"), replies.remove(0));
    }

    @Test
    public void previewPlaysUntilPauseOrStop() {
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        Uri tone = Uri.parse("content://media/external/audio/media/7");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, tone), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Both the picked tone and the default sound get media info with a 5000 ms length, so the
        // shadow player can open either.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, RingtoneManager.getDefaultUri(2)),
                new ShadowMediaPlayer.MediaInfo(5000, 0));

        call(activity, "preview", Map.of("kind", "uri", "value", tone.toString()));
        ShadowMediaPlayer player = shadowOf(activity.mediaPlayer);
        assertEquals(tone, player.getSourceUri());
        assertTrue(activity.mediaPlayer.isPlaying());
        // Pausing the activity stops the preview: the player is released to END and the field is
        // cleared.
        controller.pause();
        assertNull(activity.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());

        controller.resume();
        // Kind default plays as a Ringtone, not a MediaPlayer, and stopPreview drops it.
        call(activity, "preview", Map.of("kind", "default", "value", ""));
        assertNull(activity.mediaPlayer);
        assertNotNull(activity.ringtone);
        call(activity, "stopPreview", null);
        assertNull(activity.ringtone);
    }

    @Test
    public void scheduleSetsAlarmsForFutureItems() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        long future = System.currentTimeMillis() + 60_000L;
        // Items at future, at future + 1 and at 1 ms after the epoch, which is long past, so two
        // alarms are set.
        call(activity, "schedule", "[{\"at\":" + future + "},{\"at\":" + (future + 1) + "},{\"at\":1}]");
        assertEquals(2, shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }

    @Test
    public void diagSwitchesTheDiskLog() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        DiagLog.info(activity, "ui", "before");
        call(activity, "diag", true);
        DiagLog.info(activity, "ui", "after");
        String log = DiagLogTest.diskLog(activity);
        // The line logged before the switch never reaches disk; after diag true the next line is
        // the file's last, and the switch is saved in zc_diag.
        assertTrue(log, log.endsWith(" I ui: after\n") && !log.contains("before"));
        assertTrue(activity.getSharedPreferences("zc_diag", 0).getBoolean("on", false));
    }
}
