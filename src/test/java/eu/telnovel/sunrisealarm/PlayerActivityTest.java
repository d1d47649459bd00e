/*
 * Drives PlayerActivity under Robolectric with a JSON stream description passed as the "stream"
 * extra, then checks player state, volume routing, the result handed back, favourites, track
 * downloads, phone-call handling, search artwork and playback errors. Each test binds the player
 * service before it starts and stops the Host server after it. The open helper builds the activity
 * fully and calls Host.idle before any assertion runs. RADIO plays straight from a URL, while
 * TRACK carries a downloadUrl and a byte count and goes through a download first. Whether a
 * confirm dialog comes before that download depends on whether the network is wifi.
 */
package eu.telnovel.sunrisealarm;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dratara.base.player.PlayerService;
import com.dratara.base.player.PlayerService.PlayerState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import unnamed.FavouritesStore;
import unnamed.LastPlayedHelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * A radio stream holds only id, title and url, so it is played without any download.
     */
    private static final String RADIO = "{\"id\":7,\"title\":\"Radio Seven\",\"url\":\"http://localhost:8642/radio\"}";
    /**
     * A track: url is the local file name, downloadUrl is where the file is fetched from, and
     * bytes is its size. That size, 3000, matches the 3000-byte bodies the download tests serve
     * and the file length asserted on disk.
     */
    private static final String TRACK = "{\"id\":100,\"title\":\"Dawn\",\"url\":\"dawn.mp3\",\"downloadUrl\":\"http://localhost:8642/dawn.mp3\",\"bytes\":3000}";
    private PlayerActivity activity;

    @Before
    public void setUp() {
        Host.bindPlayerService();
    }

    @After
    public void tearDown() {
        Host.stopServer();
    }

    /**
     * Sets the target class and the stream extra on the caller's intent, so tests can add other
     * extras first. setup runs create, start and resume before Host.idle lets queued work settle.
     */
    private void open(String stream, Intent intent) {
        intent.setClass(app(), PlayerActivity.class).putExtra("stream", stream);
        activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        Host.idle();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private AudioManager audio() {
        return (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Makes the active network a connected wifi network; tests that skip this expect the track
     * download to wait behind a confirm dialog.
     */
    private void onWifi() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void playsTheStreamAndTheVolumeBarSetsTheAlarmVolume() throws Exception {
        open(RADIO, new Intent());
        assertEquals(PlayerState.STATE_READY, activity.getPlayerState());
        // The stream just opened is the first entry of the last-played list, found by its id 7.
        assertEquals(7, LastPlayedHelper.getLastPlayed(PreferenceManager.getDefaultSharedPreferences(activity)).getJSONObject(0).getInt("id"));

        // Progress 100 is the top of the bar and maps to the alarm stream's maximum, because
        // playThroughSpeaker is not set to false here.
        this.<SeekBar>view(R.id.sb_volume).setProgress(100);
        assertEquals(audio().getStreamMaxVolume(AudioManager.STREAM_ALARM), audio().getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void aSavedVolumeComesBackAsSaved() {
        open("{\"id\":7,\"title\":\"Radio Seven\",\"url\":\"http://localhost:8642/radio\",\"volume\":0.57}", new Intent());
        // A stored volume of 0.57 shows as progress 57, so the bar holds the volume times 100.
        assertEquals(57, this.<SeekBar>view(R.id.sb_volume).getProgress());
    }

    @Test
    public void withoutSpeakerTheVolumeGoesToTheMusicStream() {
        // The alarm stream is set to 1 first, so the test can show afterwards that the bar left it
        // untouched.
        audio().setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        open(RADIO, new Intent().putExtra("playThroughSpeaker", false));
        this.<SeekBar>view(R.id.sb_volume).setProgress(100);
        assertEquals(audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(1, audio().getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void saveWithSleepTimerReturnsStreamVolumeMinutesAndPlayerState() throws Exception {
        open(RADIO, new Intent().putExtra(PlayerActivity.showSleepTimerSpinnerExtra, true));
        // Progress 30 comes back as volume 0.3 in the returned stream JSON, and spinner position 7
        // comes back as 120 minutes.
        this.<SeekBar>view(R.id.sb_volume).setProgress(30);
        this.<Spinner>view(R.id.sleepTimerSpinner).setSelection(7);
        // controlBarRight is the save action; it sets RESULT_OK and the result intent read below.
        view(R.id.controlBarRight).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(0.3, new JSONObject(result.getStringExtra("stream")).getDouble("volume"), 0.001);
        assertEquals(120, result.getIntExtra(PlayerActivity.showSleepTimerDurationExtra, 0));
        assertEquals(PlayerState.STATE_READY, result.getSerializableExtra("playerState"));
    }

    @Test
    public void favouriteToggleAddsAndRemoves() throws Exception {
        open(RADIO, new Intent());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Each click flips the favourite state of the open stream, checked against the stored
        // favourites by the stream JSON.
        view(R.id.tb_favorite).performClick();
        assertTrue(FavouritesStore.isFavourite(preferences, new JSONObject(RADIO)));
        view(R.id.tb_favorite).performClick();
        assertFalse(FavouritesStore.isFavourite(preferences, new JSONObject(RADIO)));
    }

    @Test
    public void trackDownloadOnMobileDataAsksFirst() {
        open(TRACK, new Intent());
        // Not on wifi, opening a track raises a dialog whose title names the track, and nothing is
        // fetched or played yet.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().contains("Dawn"));
        assertFalse(new File(activity.getFilesDir(), "dawn.mp3").exists());
        assertEquals(PlayerState.STATE_IDLE, activity.getPlayerState());

        // the dialog set aside, Save asks again and plays the file once it is in
        Host.serve("/dawn.mp3", "audio/mpeg", new byte[3000]);
        Host.failSource("dawn.mp3");
        // Cancelling the first dialog leaves the download undone. Save then raises the question
        // again, and its positive button starts the fetch from the served path.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        view(R.id.controlBarRight).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the download finish and playback of the stored file start.
        Host.idle();
        assertEquals(PlayerState.STATE_READY, activity.getPlayerState());
    }

    @Test
    public void trackDownloadsAtOnceOnWifiThenPlaysTheFile() {
        // The file is served before open, because on wifi the download starts during setup with no
        // dialog.
        Host.serve("/dawn.mp3", "audio/mpeg", new byte[3000]);
        onWifi();
        open(TRACK, new Intent());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The saved file has the served size, 3000 bytes, under its url name in the app's files
        // directory.
        assertEquals(3000, new File(activity.getFilesDir(), "dawn.mp3").length());
        assertEquals(PlayerState.STATE_READY, activity.getPlayerState());
    }

    @Test
    public void leavingDuringADownloadPlaysNothing() throws Exception {
        // a body that takes 3 s to arrive
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 8643), 0);
        // Declares 3000 bytes but writes them as 30 chunks of 100 bytes, sleeping 100 ms after
        // each. The body therefore takes about 3 s, so the download is still running when the
        // activity is torn down.
        slow.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 3000);
            try (OutputStream body = exchange.getResponseBody()) {
                for (int i = 0; i < 30; i++) {
                    body.write(new byte[100]);
                    body.flush();
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException e) {
                // the app hung up
            }
        });
        // A cached pool runs each exchange on its own thread, so the sleeping writer does not hold
        // up the server.
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.start();
        // The service is kept so its state can still be read after the activity is destroyed.
        PlayerService service = Host.bindPlayerService();
        onWifi();
        // The track's downloadUrl is pointed at the slow server's port 8643 instead of 8642.
        Intent intent = new Intent(app(), PlayerActivity.class).putExtra("stream", TRACK.replace("8642", "8643"));
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        Host.idle();
        // The activity is paused, stopped and destroyed while the body is still arriving. The idle
        // after it lets any late completion run, and that completion must neither reach READY nor
        // show a dialog.
        controller.pause().stop().destroy();
        Host.idle();
        slow.stop(0);
        assertNotEquals(PlayerState.STATE_READY, service.getPlayerState());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failedDownloadOffersRetry() {
        // TRACK's /dawn.mp3 is not among the served paths, and the test expects that fetch to fail
        // and end in the retry prompt.
        Host.serve("/elsewhere", "text/plain", new byte[1]);
        onWifi();
        open(TRACK, new Intent());
        assertEquals(activity.getString(R.string.download_error_retry_confirm),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void ringingPhoneStopsPlaybackAndShowsTheErrorButton() throws Exception {
        // The file is written into the files directory beforehand, so the track can play from disk
        // without a download.
        Files.write(new File(app().getFilesDir(), "dawn.mp3").toPath(), new byte[3000]);
        Host.failSource("dawn.mp3");
        open(TRACK, new Intent());
        // A ringing call leaves the player in the stopped-by-user state and puts the phone-call
        // message on the error button.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        Host.idle();
        assertEquals(PlayerState.STATE_STOPPED_BY_USER, activity.getPlayerState());
        assertEquals(activity.getString(R.string.stream_stopped_due_to_phone_call), text(R.id.error_button));

        // Once the call is idle again, tapping the error button restarts playback.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        view(R.id.error_button).performClick();
        Host.idle();
        assertEquals(PlayerState.STATE_READY, activity.getPlayerState());
    }

    @Test
    public void iTunesAnswerReachesInfoTextAndTheCoverOpensItsPage() throws Exception {
        // The path is relative to the working directory, so the test must run from the directory
        // that holds stubs/server.
        Host.serve("/art.png", "image/png", Files.readAllBytes(Paths.get("stubs/server/art/blue.png")));
        // This is a one-result search answer in the iTunes shape. The activity shows it as "artist
        // - track", loads artworkUrl30 into the cover and opens trackViewUrl when the cover is
        // tapped.
        Host.serve("/search", "application/json", ("{\"resultCount\":1,\"results\":[{\"artistName\":\"The Band\","
                + "\"trackName\":\"The Song\",\"artworkUrl30\":\"http://localhost:8642/art.png\","
                + "\"trackViewUrl\":\"http://localhost:8642/song\"}]}").getBytes());
        open(RADIO, new Intent());
        // A further idle lets work queued during the first idle finish before the text and the
        // image are read.
        Host.idle();
        assertEquals("The Band - The Song", text(R.id.infoText));
        assertTrue(this.<ImageView>view(R.id.coverImage).getDrawable() instanceof BitmapDrawable);

        view(R.id.coverImage).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://localhost:8642/song", page.getDataString());
    }

    @Test
    public void unplayableFileShowsThePlayerError() {
        String path = new File(app().getFilesDir(), "broken.mp3").getAbsolutePath();
        // The url is a file path the test never creates. The player is expected to end idle with
        // the playerError text in the info line.
        Host.failSource(path);
        open("{\"id\":8,\"title\":\"Broken\",\"url\":\"" + path + "\"}", new Intent());
        assertEquals(PlayerState.STATE_IDLE, activity.getPlayerState());
        assertEquals(activity.getString(R.string.playerError), text(R.id.infoText));
    }
}
