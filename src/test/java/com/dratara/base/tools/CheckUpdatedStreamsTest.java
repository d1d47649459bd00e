/*
 * Tests that CheckUpdatedStreams fetches the stream directory from Host's local HTTP server and
 * stores it in place of the saved one. It must also rewrite every saved radio stream with a
 * matching id, in alarms, favourites and last played, while keeping each stream's own volume.
 * setUp seeds preferences with the old directory, two alarms, a favourite and a last-played entry,
 * using a picker activity as the context. check returns before the fetch is done, so each test
 * calls Host.idle to let the background thread finish and its posted work run. tearDown stops the
 * server and clears served paths; the second test serves nothing, so the fetch finds no server.
 */
package com.dratara.base.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import eu.telnovel.sunrisealarm.Host;
import eu.telnovel.sunrisealarm.SelectMusicOverviewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AlarmScheduler;
import unnamed.FavouritesStore;
import unnamed.LastPlayedHelper;

@RunWith(RobolectricTestRunner.class)
public class CheckUpdatedStreamsTest {
    /**
     * Volume 0.3 belongs only to the saved copy. The updated streams must keep it, although the
     * directory entries carry no volume.
     */
    private static final String oldStream = "{\"id\":5,\"title\":\"Jazz\",\"url\":\"http://old/jazz\",\"volume\":0.3}";
    private static final String oldDirectory = "[{\"id\":5,\"title\":\"Jazz\",\"url\":\"http://old/jazz\"}]";
    /**
     * Same id 5 as the old entry, but with a new title and url, so every saved copy of stream 5 is
     * expected to change.
     */
    private static final String newDirectory = "[{\"id\":5,\"title\":\"Jazz FM\",\"url\":\"http://new/jazz\"}]";

    private Activity activity;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(SelectMusicOverviewActivity.class).setup().get();
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // A radio alarm and a switched-off built-in track whose id "5" equals the radio id but must not change.
        String alarm = "{\"name\":\"%s\",\"time\":\"07:00\",\"weekdays\":[true,true,true,true,true,true,true],"
                + "\"enabled\":%s,\"stream\":%s}";
        // Writes the raw JSON strings directly, and commits synchronously, so that the check reads
        // exactly this state.
        preferences.edit().putString(CheckUpdatedStreams.STREAMS_KEY, oldDirectory)
                .putString("alarms", "[" + String.format(alarm, "Work", true, oldStream) + ","
                        + String.format(alarm, "Rest", false, "{\"id\":\"5\",\"title\":\"Cute\",\"url\":\"/files/cute.mp3\"}") + "]")
                .commit();
        FavouritesStore.addFavourite(preferences, new JSONObject(oldStream));
        LastPlayedHelper.addLastPlayed(preferences, new JSONObject(oldStream));
    }

    @After
    public void tearDown() {
        Host.stopServer();
    }

    @Test
    public void changedDirectoryIsKeptAndSavedStreamsFollowIt() throws Exception {
        Host.serve("/streams", "application/json", newDirectory.getBytes("UTF-8"));
        // The call only starts the fetch. Host.idle waits up to 2 s for the worker thread and runs
        // what it posts back.
        new CheckUpdatedStreams(activity).check();
        Host.idle();

        // Both sides go through JSONArray.toString, so the comparison does not depend on
        // whitespace or escaping in the literal.
        assertEquals(new JSONArray(newDirectory).toString(), preferences.getString(CheckUpdatedStreams.STREAMS_KEY, null));
        // The expected result merges the directory's title and url with the saved volume 0.3.
        String updated = new JSONObject("{\"id\":5,\"title\":\"Jazz FM\",\"url\":\"http://new/jazz\",\"volume\":0.3}").toString();
        JSONArray alarms = AlarmScheduler.getAlarms(preferences, true);
        // getString returns the nested stream object as JSON text, which is compared with the
        // expected object's text.
        assertEquals(updated, alarms.getJSONObject(0).getString("stream"));
        // The "Rest" alarm's local-file stream keeps its url.
        assertEquals("/files/cute.mp3", alarms.getJSONObject(1).getJSONObject("stream").getString("url"));
        assertEquals("[" + updated + "]", FavouritesStore.getFavourites(preferences).toString());
        assertEquals("[" + updated + "]", LastPlayedHelper.getLastPlayed(preferences).toString());

        // The next alarm was armed again with the updated stream.
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The pending intent of the next scheduled system alarm carries the alarm JSON in its
        // "alarm" extra, so that extra must contain the updated stream.
        String armed = shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent().getStringExtra("alarm");
        assertTrue(armed, armed.contains(updated));

        // Exactly one dialog is shown. Its message names the changed alarm as "07:00 Work" and
        // leaves out the unchanged "Rest" alarm.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        String message = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
        assertTrue(message, message.contains("07:00 Work") && !message.contains("Rest"));
    }

    @Test
    public void unreachableDirectoryChangesNothing() throws Exception {
        // Snapshot of the alarm list before the check, so any rewrite would show up as a
        // difference.
        String alarms = preferences.getString("alarms", null);
        new CheckUpdatedStreams(activity).check();
        Host.idle();

        // With nothing listening on the port, the fetch fails. The stored directory, the alarms
        // and the dialog count all stay as they were.
        assertEquals(oldDirectory, preferences.getString(CheckUpdatedStreams.STREAMS_KEY, null));
        assertEquals(alarms, preferences.getString("alarms", null));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
