package eu.telnovel.sunrisealarm;

import android.animation.ArgbEvaluator;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dratara.base.player.PlayerActivity;
import com.dratara.base.player.PlayerService;
import com.dratara.base.tools.AlarmReceiver;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AlarmScheduler;
import unnamed.IncreaseVolumeTimer;

/**
 * The ringing screen: a sunrise on the screen, the alarm's sound and vibration until stop or
 * snooze. The alarm's JSON comes in the "alarm" extra.
 */
public class AlarmActivity extends PlayerActivity {

    private static String logTag = "AlarmActivity";

    // Night, red, orange and a bright warm white, evenly spread over the sunrise.
    private static int[] sunriseColors = {Color.BLACK, Color.rgb(170, 20, 0), Color.rgb(255, 130, 20), Color.rgb(255, 244, 220)};

    private JSONObject alarm;
    private View rootView;
    /**
     * Created with the activity on the main thread, so sunrise ticks and the auto stop run there.
     */
    private Handler handler = new Handler();
    private ArgbEvaluator colorEvaluator = new ArgbEvaluator();
    private long sunriseStart;
    private long sunriseMillis;

    private float volume;
    // what the alarm plays now: its stream's url or the classic alarm's file
    private String url;
    private boolean soundStarted = false;
    private boolean fallbackPlayed = false;
    private IncreaseVolumeTimer increaseVolumeTimer;
    private Vibrator vibrator;

    private Runnable sunriseTick = new Runnable() {
        @Override
        public void run() {
            updateSunrise();
        }
    };

    private Runnable autoStop = new Runnable() {
        @Override
        public void run() {
            stopAlarm();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The alarm rings while the phone is locked and its screen off.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Keeps the screen on for as long as the alarm rings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_alarm);
        rootView = findViewById(R.id.alarmLayout);

        try {
            // A missing or malformed field skips every step below, including the sunrise and the
            // sound.
            alarm = new JSONObject(getIntent().getStringExtra("alarm"));

            ((TextView) findViewById(R.id.alarmName)).setText(alarm.getString("name"));
            ((TextView) findViewById(R.id.alarmTime)).setText(AlarmScheduler.formatTime(this, alarm.getString("time")));

            // Minutes to milliseconds: 15 gives 900000. A value of 0 means full brightness at
            // once.
            sunriseMillis = alarm.getInt("sunriseTime") * 60000L;
            // Uses the same clock as postAtTime in updateSunrise.
            sunriseStart = SystemClock.uptimeMillis();
            updateSunrise();

            if (getPlayMusic().equals("immediately")) {
                startSound();
            }

            if (alarm.getBoolean("vibration")) {
                startVibration();
            }

            // The value is in minutes; 0 or less rings until stop or snooze.
            if (alarm.getInt("autostop") > 0) {
                handler.postDelayed(autoStop, alarm.getInt("autostop") * 60000L);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(logTag, e.getMessage());
        }
    }

    // Like AddAlarmActivity.loadAlarm, an alarm without "playMusic" plays at once.
    private String getPlayMusic() {
        return alarm.optString("playMusic", "immediately");
    }

    /**
     * One tick of the sunrise: the colour and the window brightness follow the time passed, and
     * the next tick is posted for the next whole second until the sunrise is over.
     */
    private void updateSunrise() {
        long elapsed = SystemClock.uptimeMillis() - sunriseStart;
        float progress = 1f;
        // With no sunrise time, progress is 1 at once, and an afterSunrise sound starts on the
        // first tick.
        if (sunriseMillis > 0) {
            progress = Math.min(1f, elapsed / (float) sunriseMillis);
        }

        // Each pair of neighbouring colours covers an equal part of the sunrise.
        float position = progress * (sunriseColors.length - 1);
        // With 4 colours, progress 0.5 gives position 1.5: halfway from red to orange. Progress 1
        // gives 3, capped to index 2 with fraction 1, which is the last colour.
        int index = Math.min((int) position, sunriseColors.length - 2);
        rootView.setBackgroundColor((Integer) colorEvaluator.evaluate(position - index, sunriseColors[index], sunriseColors[index + 1]));

        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // The window brightness rises with the colour, from 0 (darkest) to 1.
        attributes.screenBrightness = progress;
        getWindow().setAttributes(attributes);

        if (progress < 1f) {
            // On whole seconds from the start, so late ticks do not push the end back.
            handler.postAtTime(sunriseTick, sunriseStart + (elapsed / 1000 + 1) * 1000);
        } else if (getPlayMusic().equals("afterSunrise")) {
            startSound();
        }
    }

    private void startSound() {
        try {
            JSONObject stream = alarm.getJSONObject("stream");
            volume = (float) stream.getDouble("volume");
            url = stream.getString("url");
            // Set only after the volume and url were read. Errors before this point trigger no
            // fallback.
            soundStarted = true;

            if (alarm.getBoolean("increasevolume")) {
                // Starts silent; the timer raises the volume to the stream's own.
                startPlayback(stream, new String[]{url}, 0f);
                increaseVolumeTimer = new IncreaseVolumeTimer(this, volume, alarm.getInt("increasevolumetime"));
                increaseVolumeTimer.startFade(0, 0);
            } else {
                // startPlayback sets the volume at once.
                startPlayback(stream, new String[]{url}, volume);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(logTag, e.getMessage());
        }
    }

    private void startVibration() {
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // No delay, then 800 ms on and 800 ms off.
        long[] pattern = {0, 800, 800};

        // Repeats from index 0 until cancel.
        if (Build.VERSION.SDK_INT >= 26) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
        } else {
            vibrator.vibrate(pattern, 0);
        }
    }

    public void onStopBtnTapped(View view) {
        stopAlarm();
    }

    /**
     * Rings this alarm again snoozetime minutes from now, through AlarmReceiver like an armed
     * alarm, on a PendingIntent of its own (request code 80), so the next alarm stays armed on 79.
     */
    public void onSnoozeBtnTapped(View view) {
        try {
            Intent intent = new Intent(this, AlarmReceiver.class);
            intent.setAction("BaseApplication.StartNextAlarm");
            intent.putExtra("alarm", alarm.toString());
            // FLAG_UPDATE_CURRENT makes a repeated snooze replace the earlier one with this
            // alarm's extras.
            PendingIntent snooze = PendingIntent.getBroadcast(this, 80, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Minutes to wall-clock time, as setAlarmClock expects: 9 gives 540000 ms from now.
            long triggertime = System.currentTimeMillis() + alarm.getInt("snoozetime") * 60000L;
            // the system's upcoming-alarm info opens the app
            PendingIntent show = PendingIntent.getActivity(this, 80, getPackageManager().getLaunchIntentForPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setAlarmClock(new AlarmManager.AlarmClockInfo(triggertime, show), snooze);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(logTag, e.getMessage());
        }

        // The alarm stops even if the snooze could not be armed.
        stopAlarm();
    }

    private void stopAlarm() {
        endRinging();
        // The stop reports STATE_STOPPED_BY_USER, not STATE_ENDED, so playAgain does not restart
        // the sound.
        stopPlayback();
        finish();
    }

    // Ends what runs outside the player: the sunrise, the auto stop, the fade and the vibration.
    private void endRinging() {
        handler.removeCallbacks(sunriseTick);
        handler.removeCallbacks(autoStop);
        if (increaseVolumeTimer != null) {
            increaseVolumeTimer.stopFade();
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    @Override
    public void onDestroy() {
        // Covers a destroy without stop. Running it again after stopAlarm only removes and cancels
        // again.
        endRinging();
        super.onDestroy();
    }

    /**
     * The alarm's own sound failed, so the built-in classic alarm plays instead, from then on.
     */
    @Override
    public void onPlayerError(PlayerService.PlayerError playerError) {
        Log.d(logTag, "onPlayerError() " + playerError);
        // The fallback plays once. If it fails too, the alarm stays silent, and errors before the
        // sound started are ignored.
        if (!soundStarted || fallbackPlayed) {
            return;
        }
        fallbackPlayed = true;
        // From now on, url holds the classic file, so each later replay plays it as well.
        url = AlarmScheduler.getClassicAlarmFile(this).getAbsolutePath();
        playAgain();
    }

    /**
     * What plays starts again when it ends, until stop, snooze or autostop.
     */
    @Override
    public void onPlayerStateChanged(PlayerService.PlayerState playerState) {
        super.onPlayerStateChanged(playerState);
        // STATE_ENDED comes only from onCompletion; after an error, onError's true keeps it from
        // being sent.
        if (playerState == PlayerService.PlayerState.STATE_ENDED) {
            playAgain();
        }
    }

    private void playAgain() {
        // While the fade runs it keeps raising the volume of the new source too.
        float startVolume = increaseVolumeTimer != null ? Math.min(volume, increaseVolumeTimer.getCurrentVolume()) : volume;
        try {
            startPlayback(alarm.getJSONObject("stream"), new String[]{url}, startVolume);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(logTag, e.getMessage());
        }
    }
}
