/*
 * Ends a reminder's sound when its MediaPlayer reports completion by handing the shared
 * ReminderContext, the player and ringtone cells and the broadcast's PendingResult to
 * ReminderReceiver.finishPlayback. PlaybackTimeout makes the same call when time runs out, so both
 * ends of one firing act on the same four objects.
 */
package app.diag;

import android.content.BroadcastReceiver.PendingResult;
import android.media.MediaPlayer;

import com.beltefen.beltefen_calendar.ReminderReceiver;

import lang.ReminderContext;
import lang.ReminderData;

/** Звук напоминания доиграл — проигрывание заканчивается. */
public final class ReminderCompletionListener implements MediaPlayer.OnCompletionListener {

    public final ReminderContext reminderContext;
    public final ReminderData playerData, ringtoneData;
    public final PendingResult pendingResult;

    public ReminderCompletionListener(ReminderContext reminderContext, ReminderData playerData,
                                      ReminderData ringtoneData, PendingResult pendingResult) {
        this.reminderContext = reminderContext;
        this.playerData = playerData;
        this.ringtoneData = ringtoneData;
        this.pendingResult = pendingResult;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        ReminderReceiver.finishPlayback(reminderContext, playerData, ringtoneData, pendingResult);
    }

}
