package io.flutter.plugin.platform;

import android.media.MediaPlayer;

import lang.ReminderData;

/** Один шаг нарастания громкости напоминания: громкость плеера — step/24 от полной. */
public final class c_2 implements Runnable {

    public final int step;
    public final ReminderData player;

    public c_2(int step, ReminderData player) {
        this.step = step;
        this.player = player;
    }

    @Override
    public void run() {
        MediaPlayer mp = (MediaPlayer) player.value;
        if (mp != null) {
            float volume = step / 24f;
            // The sound may have ended and the player been released before this step.
            try {
                mp.setVolume(volume, volume);
            } catch (Exception ignored) {
            }
        }
    }

}
