/*
 * Fades a PlayerActivity's alarm stream up from silence along a cubic curve, one step per second
 * on a java.util.Timer thread. The constructor sets the volume to 0, and startFade begins or
 * resumes at a given second. stopFade stops the timer, as does passing the target volume.
 * getCurrentTime and getCurrentVolume let a caller restart a fade where it stopped.
 */
package unnamed;

import android.media.AudioManager;
import android.util.Log;

import com.dratara.base.player.PlayerActivity;

import java.util.Timer;
import java.util.TimerTask;

public class IncreaseVolumeTimer {
    private float targetVolume;
    /**
     * volatile because the timer thread writes these fields while other threads read them through
     * the getters.
     */
    private volatile int currentTime = 0;
    private volatile float currentVolume = 0;

    private int durationSeconds;

    private Timer timer;
    private PlayerActivity player;
    int streamType;

    private static String tag = "IncreaseVolumeTimer";

    private static int tickSeconds = 1;


    public IncreaseVolumeTimer(PlayerActivity playerActivity, float targetVolume, int durationSeconds) {
        player = playerActivity;
        this.targetVolume = targetVolume;
        this.durationSeconds = durationSeconds;
        streamType = AudioManager.STREAM_ALARM;

        player.setVolume(currentVolume, streamType);

    }

    public void setTargetVolume(float volume) {
        targetVolume = volume;
    }

    public int getCurrentTime() {
        return currentTime;
    }

    public float getCurrentVolume() {
        return currentVolume;
    }


    public void startFade(int currentTime, float currentVolume) {
        Log.d(tag, "start()");
        this.currentTime = currentTime;
        this.currentVolume = currentVolume;

        if(timer != null)
            timer.cancel();

        // The task cancels through fadeTimer, its own Timer, so it stops that one even after a
        // later startFade has replaced timer.
        final Timer fadeTimer = timer = new Timer();
        fadeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                IncreaseVolumeTimer.this.currentTime += tickSeconds;
                float volume = calculateVolume(IncreaseVolumeTimer.this.currentTime, 0, targetVolume, durationSeconds);
                IncreaseVolumeTimer.this.currentVolume = volume;

                // With a duration of 30 and a target of 0.8, second 15 gives 0.8 × 0.125 = 0.1 and
                // second 30 gives exactly 0.8. Second 31 overshoots, so the volume is clamped and
                // the timer stops.
                if(volume > targetVolume) {
                    volume = targetVolume;
                    fadeTimer.cancel();
                }

                Log.d(tag, "tick set volume: "+ volume);
                player.setVolume(volume, streamType);
            }
        }, 0, tickSeconds*1000);
    }

    public void stopFade() {
        Log.d(tag, "stop()");
        if(timer!=null)
            timer.cancel();
    }


    private float calculateVolume(int currentTime, float beginningValue, float changeInValue, int totalTime) {
        // Cubic ease-in from beginningValue by changeInValue over totalTime
        Log.d(tag, "calculateVolume(): " + "currentTime: " + currentTime + " beginningValue: " + beginningValue + " changeInValue: "+ changeInValue + " duration: " + totalTime);
        float timePercentage = currentTime / (float) totalTime;
        return changeInValue * timePercentage * timePercentage * timePercentage + beginningValue;
    }
}
