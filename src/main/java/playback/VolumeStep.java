package playback;

import android.media.MediaPlayer;

import lang.ReminderData;

/** Один шаг нарастания громкости напоминания: громкость плеера — step/24 от полной. */
public final class VolumeStep implements Runnable {

    public final int step;
    public final ReminderData playerData;

    public VolumeStep(int step, ReminderData playerData) {
        this.step = step;
        this.playerData = playerData;
    }

    @Override
    public void run() {
        MediaPlayer mp = (MediaPlayer) playerData.value;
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
