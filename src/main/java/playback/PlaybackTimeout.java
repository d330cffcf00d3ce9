/*
 * Ends a reminder's sound when run by calling ReminderReceiver.finishPlayback with the same shared
 * context, player and ringtone cells and PendingResult as ReminderCompletionListener; for a
 * ringtone, which reports no completion, this is the only end, and ReminderTest sees that
 * broadcast finish 9.5 s after firing.
 */
package playback;

import android.content.BroadcastReceiver.PendingResult;

import com.beltefen.beltefen_calendar.ReminderReceiver;

import lang.ReminderContext;
import lang.ReminderData;

/** Жёсткая остановка звука напоминания по таймауту (9,5 с). */
public final class PlaybackTimeout implements Runnable {

    public final ReminderContext reminderContext;
    public final ReminderData playerData, ringtoneData;
    public final PendingResult pendingResult;
    public final int id;

    public PlaybackTimeout(ReminderContext reminderContext, ReminderData playerData, ReminderData ringtoneData,
                           PendingResult pendingResult, int id) {
        this.reminderContext = reminderContext;
        this.playerData = playerData;
        this.ringtoneData = ringtoneData;
        this.pendingResult = pendingResult;
        this.id = id;
    }

    @Override
    public void run() {
        ReminderReceiver.finishPlayback(reminderContext, playerData, ringtoneData, pendingResult);
    }

}
