/*
 * Robolectric tests that drive the main screen through clicks, taps and activity results. They
 * check the consent and release-notes gate, the clock, date and next-alarm texts, night mode with
 * its colour bar, the settings and info buttons, the sleep timer that plays a picked stream and
 * stops it, error notifications and the rate tip. setUp binds a PlayerService through Host before
 * any activity exists, so the activity's bindService reaches that same instance and the tests can
 * read its state. Each test calls start first, because activity and controller stay null until
 * then. The sleep-timer tests go through startSleepTimer, which returns a picked stream as the
 * picker's result.
 */
package com.dratara.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dratara.base.InfoActivity;
import com.dratara.base.gdpr.ConsentActivity;
import com.dratara.base.player.PlayerService;
import com.rtugeek.android.colorseekbar.ColorSeekBar;

import eu.telnovel.sunrisealarm.Host;
import eu.telnovel.sunrisealarm.PlayerActivity;
import eu.telnovel.sunrisealarm.SelectMusicOverviewActivity;
import eu.telnovel.sunrisealarm.SettingsActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AlarmScheduler;
import unnamed.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private SharedPreferences preferences;
    /**
     * The instance that Host hands to the activity's bindService; tests read its player state and
     * inject failures through it.
     */
    private PlayerService service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Must run before start builds the activity, because Host only routes bindService to this
        // service once it has been set up here.
        service = Host.bindPlayerService();
    }

    /**
     * One flag sets both the consent key and the release-notes key, so false makes the consent
     * activity and the release-notes dialog appear. commit writes synchronously, so the activity
     * built on the next line already sees the values.
     */
    private void start(boolean agreed) {
        preferences.edit().putBoolean(ConsentActivity.CONSENT_GIVEN_KEY, agreed)
                .putBoolean("releaseNotesShown_1.0", agreed).commit();
        // setup() takes the activity through create, start and resume. visible() attaches its
        // window, so views get a size and a screen location, which tap needs.
        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sends a single ACTION_UP, with no ACTION_DOWN before it, at the view's centre in screen
     * coordinates. It goes through the activity's dispatch, as a touch on the screen would, rather
     * than calling performClick.
     */
    private void tap(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // For example, a view at screen position (100, 200) that is 80 by 40 is hit at (140, 220).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Picks the stream on the stream screen, which hands it back playing when handedOver is STATE_READY. */
    private void startSleepTimer(String url, PlayerService.PlayerState handedOver) {
        // Night mode comes first. In night mode the settings button opens the stream picker,
        // whereas outside it the same button opens SettingsActivity.
        activity.findViewById(R.id.nightmodeBtn).performClick();
        tap(activity.findViewById(R.id.settingsBtn));
        // For a hand-over, the service already plays the url before the result arrives. The one
        // second of idling covers the 10 ms prepare delay that Host sets for every source.
        if (handedOver == PlayerService.PlayerState.STATE_READY) {
            service.play(url, AudioManager.STREAM_ALARM);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // The picker must have been started for a result and asked to show its sleep-timer
        // spinner; otherwise the result below has nothing to answer.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SelectMusicOverviewActivity.class.getName(), picker.getComponent().getClassName());
        assertTrue(picker.getBooleanExtra(PlayerActivity.showSleepTimerSpinnerExtra, false));
        // The duration of 20 is what the tests later find in the stream info and let run out after
        // 21 minutes. A null handedOver tells the screen that nothing is playing yet, so the
        // screen starts playback itself.
        Intent result = new Intent().putExtra("stream", "{\"id\":1,\"title\":\"Rain\",\"url\":\"" + url + "\",\"volume\":0.5}")
                .putExtra(PlayerActivity.showSleepTimerDurationExtra, 20).putExtra("playerState", handedOver);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        // Lets the screen act on the result and lets the player finish preparing before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void consentAndReleaseNotesShowUntilDone() {
        // With both flags false, the consent activity is launched and the release-notes dialog is
        // shown on the same start.
        start(false);
        assertEquals(ConsentActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // button1 is the dialog's positive button. Clicking it and idling must store the
        // release-notes flag.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preferences.getBoolean("releaseNotesShown_1.0", false));

        // Clears the remembered dialog, so the assertNull below only sees what the second activity
        // shows.
        ShadowDialog.reset();
        // Consent is still false, so the consent activity opens again, but the stored
        // release-notes flag keeps the dialog away.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(ConsentActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void showsClockDateAndNextAlarm() throws Exception {
        start(true);
        // A fresh start has no alarms, so the next-alarm text shows the "no alarm set" string.
        assertEquals(activity.getString(R.string.mainActivity_noAlarmSet), text(R.id.textNextAlarm));
        assertFalse(text(R.id.textDate).isEmpty());

        // A repeating alarm on all seven weekdays at 07:30, so whatever the current day is, the
        // next alarm shows that time.
        AlarmScheduler.addAlarm(activity, preferences, new org.json.JSONObject(
                "{\"name\":\"Work\",\"time\":\"07:30\",\"repeat\":true,\"weekdays\":[true,true,true,true,true,true,true],\"enabled\":true}"));
        // The alarm is added after the screen is up, so pause and resume are what make the screen
        // show it.
        controller.pause().resume();
        assertTrue(text(R.id.textNextAlarm), text(R.id.textNextAlarm).contains("07:30"));
    }

    @Test
    public void nightModeGoesOnAndOffByTaps() {
        start(true);
        // Night mode shows a black background, keeps the screen on and colours the date blue while
        // no colour has been picked.
        activity.findViewById(R.id.nightmodeBtn).performClick();
        assertEquals(Color.BLACK, ((ColorDrawable) activity.findViewById(R.id.layout).getBackground()).getColor());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(Color.BLUE, ((TextView) activity.findViewById(R.id.textDate)).getCurrentTextColor());

        // A tap on the clock leaves night mode: the keep-screen-on flag is cleared and the
        // night-mode button is shown again.
        tap(activity.findViewById(R.id.textClock));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nightmodeBtn).getVisibility());
    }

    @Test
    public void colourBarSetsAndKeepsColourAndBrightness() {
        start(true);
        activity.findViewById(R.id.nightmodeBtn).performClick();
        // Tapping the colour button brings up the slider. Idling runs any layout work that this
        // posts, before the slider is touched.
        tap(activity.findViewById(R.id.nightmodeColorBtn));
        shadowOf(Looper.getMainLooper()).idle();
        ColorSeekBar slider = activity.findViewById(R.id.colorSlider);
        // 60 dp down the slider, converted to pixels with the screen density so that it lands at
        // the same place on any density, and halfway across its width.
        float y = 60 * activity.getResources().getDisplayMetrics().density;
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, y, 0));

        // The colour picked by the touch is both stored under "nightClockColor" and applied to the
        // date text straight away.
        assertEquals(slider.getColor(), preferences.getInt("nightClockColor", 0));
        assertEquals(slider.getColor(), ((TextView) activity.findViewById(R.id.textDate)).getCurrentTextColor());
        // The same touch is expected to set brightness 0.5, stored under "nightModeBrightness" and
        // set on the window.
        assertEquals(0.5f, preferences.getFloat("nightModeBrightness", 1f), 0.01f);
        assertEquals(0.5f, activity.getWindow().getAttributes().screenBrightness, 0.01f);
    }

    @Test
    public void buttonsOpenSettingsAndInfo() {
        start(true);
        // Outside night mode, the settings button opens SettingsActivity.
        activity.findViewById(R.id.settingsBtn).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.infoBtn).performClick();
        assertEquals(InfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sleepTimerPlaysCountsDownAndStops() {
        start(true);
        // With a null hand-over, the screen starts the stream itself, and the service reports
        // STATE_READY after the one second of idling.
        startSleepTimer("http://localhost/rain", null);
        assertEquals(PlayerService.PlayerState.STATE_READY, service.getPlayerState());
        assertTrue(text(R.id.tvStreamInfo), text(R.id.tvStreamInfo).contains("20"));

        // 21 minutes of looper time pass the 20-minute timer, so the service ends in the same
        // state as a user stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(21));
        assertEquals(PlayerService.PlayerState.STATE_STOPPED_BY_USER, service.getPlayerState());
    }

    @Test
    public void rotationKeepsTheRemainingSleepTime() {
        start(true);
        startSleepTimer("http://localhost/rain", null);
        // After 5 of the 20 minutes, the activity is recreated as on a rotation. The stream info
        // must then show the 15 minutes left, not a fresh 20.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // recreate returns the same controller with a new activity instance, so the field has to
        // be re-read before any view lookup.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(R.id.tvStreamInfo), text(R.id.tvStreamInfo).contains("15"));

        // a new 20 minutes outlasts the countdown of the screen before the rotation
        tap(activity.findViewById(R.id.textClock));
        startSleepTimer("http://localhost/rain", null);
        // 16 minutes is past the 15 that were left before the rotation but within the new 20, so
        // only a countdown still running from the old screen could stop the player here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        assertNotEquals(PlayerService.PlayerState.STATE_STOPPED_BY_USER, service.getPlayerState());
    }

    @Test
    public void playerErrorNotifies() {
        start(true);
        // Makes setDataSource throw for this url, so playback fails while the sleep timer starts.
        Host.failSource("http://localhost/broken");
        startSleepTimer("http://localhost/broken", null);
        // Notification id 18 must be posted and id 17 must not. Tapping the posted notification
        // has to open MainActivity.
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(18);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertNull(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(17));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settingsBtn).getVisibility());
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.tvStreamInfo).getVisibility());
    }

    @Test
    public void streamFailingAfterTheHandOverEndsTheCountdown() {
        start(true);
        startSleepTimer("http://localhost/rain", PlayerService.PlayerState.STATE_READY);
        assertTrue(text(R.id.tvStreamInfo), text(R.id.tvStreamInfo).contains("20"));
        // Simulates a failure of the stream that was already playing at hand-over. The null player
        // argument suffices for the service here, and the screen must end the countdown as it does
        // for a failure at start.
        service.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertNotNull(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(18));
        assertNull(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(17));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settingsBtn).getVisibility());
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.tvStreamInfo).getVisibility());
    }

    @Test
    public void rateTipShowsOnTheFifthStart() {
        // Preferences persist across the five starts in one test, so the tip appears on the fifth
        // start and on none of the four before it.
        for (int i = 1; i <= 5; i++) {
            start(true);
            boolean tip = activity.findViewById(R.id.tipRightButton) != null;
            assertEquals("start " + i, i == 5, tip);
            if (tip) {
                // "love it", then "rate" with no app store to open
                shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
                activity.findViewById(R.id.tipButton).performClick();
                activity.findViewById(R.id.tipButton).performClick();
            }
            // Takes each instance down fully before the next start builds a new one.
            controller.pause().stop().destroy();
        }
    }
}
