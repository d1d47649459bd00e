/*
 * Tests the ringing screen with a PlayerService bound through Host. They cover playback with a
 * rising volume, the sunrise ramp of brightness and background colour before the music, snooze
 * next to an upcoming alarm, stop ending sound and vibration, auto-stop, and the classic alarm
 * sound that replaces a failing stream and repeats until stopped. The static helpers alarm, store
 * and armed are also used by AlarmReceiverTest through a static import. ring builds the activity
 * with the alarm JSON as its "alarm" extra. Time mostly advances by idling the main looper; the
 * volume fade runs on its own thread, so that test sleeps in real time.
 */
package eu.telnovel.sunrisealarm;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.dratara.base.player.PlayerService;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import unnamed.AlarmScheduler;

import static com.dratara.base.player.PlayerService.PlayerState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {
    private PlayerService service;
    private AlarmActivity activity;

    /** An alarm as AddAlarmActivity stores it, minutes from now on every day. */
    static JSONObject alarm(String name, int minutes, boolean repeat) throws Exception {
        // org.json's lenient parser accepts these unquoted keys and single-quoted values. The
        // default sunriseTime of 5 is what the sunrise test's 150000 and 300000 ms marks (half and
        // full) are measured against.
        return new JSONObject("{weekdays:[true,true,true,true,true,true,true],stream:{id:1,title:Dawn,url:'http://localhost:8642/dawn',volume:1},"
                + "snoozetime:5,increasevolume:false,vibration:false,"
                + "autostop:0,sunriseTime:5,playMusic:immediately,enabled:true}").put("name", name).put("repeat", repeat)
                .put("time", new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + minutes * 60000L)));
    }

    /** Stores the list and arms the next alarm, as saving one does. */
    static void store(JSONObject... alarms) throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Replaces the whole stored alarm list, so only the alarms passed in exist afterwards.
        preferences.edit().putString("alarms", new JSONArray(Arrays.asList(alarms)).toString()).commit();
        // Arms the earliest upcoming alarm with AlarmManager, so armed() and the receiver tests
        // have a system alarm to fire.
        AlarmScheduler.scheduleNextAlarm(preferences, RuntimeEnvironment.getApplication());
    }

    static ShadowAlarmManager.ScheduledAlarm armed() {
        // Peeks without removing, so it can be called again, and returns null when no alarm is
        // armed.
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    @Before
    public void setUp() {
        service = Host.bindPlayerService();
    }

    private void ring(JSONObject alarm) {
        // The alarm travels as JSON text in the "alarm" extra, and setup() runs the activity
        // through resume, so ringing starts right here.
        activity = Robolectric.buildActivity(AlarmActivity.class, new Intent(RuntimeEnvironment.getApplication(), AlarmActivity.class)
                .putExtra("alarm", alarm.toString())).setup().get();
    }

    private static void idleFor(long millis) {
        // Moves only the main looper's clock, so threads that sleep in real time do not advance
        // with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private AudioManager audio() {
        return (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    private float brightness() {
        return activity.getWindow().getAttributes().screenBrightness;
    }

    private int background() {
        return ((ColorDrawable) activity.findViewById(R.id.alarmLayout).getBackground()).getColor();
    }

    @Test
    public void playsTheStreamWithRisingVolume() throws Exception {
        // increasevolumetime 2 with increasevolume on. After 100 ms the stream plays, but below
        // the alarm stream's maximum volume.
        ring(alarm("Work", 0, true).put("increasevolume", true).put("increasevolumetime", 2));
        idleFor(100);
        assertEquals(STATE_READY, service.getPlayerState());
        int max = audio().getStreamMaxVolume(AudioManager.STREAM_ALARM);
        assertTrue(audio().getStreamVolume(AudioManager.STREAM_ALARM) < max);
        Thread.sleep(1500); // the fade ticks each second on its own thread
        // The test expects the maximum within 1.5 s of real time for this increasevolumetime.
        assertEquals(max, audio().getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void sunriseBrightensThenPlaysAfterIt() throws Exception {
        // With "afterSunrise", the music waits for the sunrise; the screen starts black at
        // brightness 0.
        ring(alarm("Work", 0, true).put("playMusic", "afterSunrise"));
        assertEquals(Color.BLACK, background());
        assertEquals(0f, brightness(), 0.01f);
        // 150000 ms is half of the 5-minute sunrise, so brightness is 0.5. The colour is still
        // warm (red above blue), and the player has not started.
        idleFor(150000);
        assertEquals(0.5f, brightness(), 0.01f);
        assertTrue(Color.red(background()) > Color.blue(background()));
        assertNotEquals(STATE_READY, service.getPlayerState());
        // A further 150100 ms passes the 300000 ms end by 100 ms. That leaves time for the 10 ms
        // prepare, so brightness is 1, blue is above 200 and the player is ready.
        idleFor(150100);
        assertEquals(1f, brightness(), 0.01f);
        assertTrue(Color.blue(background()) > 200);
        assertEquals(STATE_READY, service.getPlayerState());
    }

    @Test
    public void snoozeRingsAfterSnoozeTimeBesideTheNextAlarm() throws Exception {
        JSONObject next = alarm("Later", 2, true);
        // "Later" is stored and armed 2 minutes ahead, before "Work" rings.
        store(next);
        ring(alarm("Work", 0, true));
        long tapped = System.currentTimeMillis();
        // Snooze finishes the screen and stops the player the way the stop button does.
        activity.findViewById(R.id.snoozeBtn).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(STATE_STOPPED_BY_USER, service.getPlayerState());
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // Two system alarms are expected afterwards: the stored "Later" at its own time, then the
        // snooze.
        assertEquals(2, alarms.size());
        assertEquals(AlarmScheduler.getAlarmTime(next).getTimeInMillis(), alarms.get(0).getTriggerAtMs());
        // snoozetime 5 is 300000 ms. For example, a tap at T and a trigger at T + 300400 give 400,
        // which lies within the allowed 0 to 999 ms.
        long snooze = alarms.get(1).getTriggerAtMs() - tapped - 5 * 60000L;
        assertTrue(snooze >= 0 && snooze < 1000);
        for (ShadowAlarmManager.ScheduledAlarm armed : alarms) {
            // the system's upcoming-alarm info opens the app
            assertEquals(com.dratara.app.MainActivity.class.getName(), shadowOf(armed.getAlarmClockInfo().getShowIntent()).getSavedIntent().getComponent().getClassName());
        }
    }

    @Test
    public void stopEndsSoundAndVibration() throws Exception {
        // With vibration on, the vibrator is running while the alarm rings.
        ring(alarm("Work", 0, true).put("vibration", true));
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        activity.findViewById(R.id.stopBtn).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(STATE_STOPPED_BY_USER, service.getPlayerState());
    }

    @Test
    public void autoStopEndsItByItself() throws Exception {
        // autostop 10 is 600000 ms. At 599000 the screen is still open, and one more second
        // finishes it.
        ring(alarm("Work", 0, true).put("autostop", 10));
        idleFor(599000);
        assertFalse(activity.isFinishing());
        idleFor(1000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failingStreamGivesTheClassicAlarm() throws Exception {
        // setDataSource throws for the stream url. The service still reaching STATE_READY shows
        // that a replacement sound plays.
        Host.failSource("http://localhost:8642/dawn");
        ring(alarm("Work", 0, true));
        idleFor(100);
        assertEquals(STATE_READY, service.getPlayerState());
    }

    @Test
    public void soundStartsAgainWhenItEndsUntilStop() throws Exception {
        Host.failSource("http://localhost:8642/dawn");
        ring(alarm("Work", 0, true));
        // Host makes every source 60 s long, so 61 s is past its end. STATE_READY there means the
        // sound was started again.
        idleFor(61000); // past the end of the classic alarm
        assertEquals(STATE_READY, service.getPlayerState());
        activity.findViewById(R.id.stopBtn).performClick();
        // After stop, another 61 s passes with no restart.
        idleFor(61000);
        assertEquals(STATE_STOPPED_BY_USER, service.getPlayerState());
    }
}
