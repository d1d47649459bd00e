/*
 * Checks the music picker: which list each source button shows, and what happens when a row is
 * picked. list taps a source button, or none for the default list, idles, and takes the ListView
 * from the first child of musicListContainer. row reads one adapter item as its title and credit
 * joined by "|". Picking a row starts PlayerActivity with the row's stream JSON and the speaker
 * flag. The player's result is then passed back unchanged as the picker's own result.
 */
package eu.telnovel.sunrisealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dratara.base.tools.CheckUpdatedStreams;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.FavouritesStore;
import unnamed.LastPlayedHelper;

@RunWith(RobolectricTestRunner.class)
public class SelectMusicOverviewActivityTest {

    private Activity open(Intent intent) {
        return Robolectric.buildActivity(SelectMusicOverviewActivity.class, intent).setup().get();
    }

    /**
     * A button of 0 means no tap, which leaves the list the picker opened with.
     */
    private ListView list(Activity picker, int button) {
        if (button != 0) {
            picker.findViewById(button).performClick();
        }
        Host.idle();
        return (ListView) ((ViewGroup) picker.findViewById(R.id.musicListContainer)).getChildAt(0);
    }

    /**
     * Re-serializes the expected JSON so it is in the form JSONObject writes, which the started
     * intent's extra must match exactly.
     */
    private String json(String stream) throws Exception {
        return new JSONObject(stream).toString();
    }

    private String row(ListView list, int position) {
        Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(position);
        return row.get("title") + "|" + row.get("credit");
    }

    @Test
    public void pickedTrackGoesToThePlayerAndItsResultIsHandedBack() throws Exception {
        Activity picker = open(new Intent().putExtra("playThroughSpeaker", false));
        ListView tracks = list(picker, 0);
        // Position 1 picks the second track of the default list.
        tracks.performItemClick(null, 1, 1);

        Intent started = shadowOf(picker).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(started.getBooleanExtra("playThroughSpeaker", true));
        assertEquals(json("{\"id\":\"1\",\"title\":\"Slow Motion\",\"url\":\"bensound-slowmotion.mp3\","
                + "\"downloadUrl\":\"http://media.example/bensound-slowmotion.mp3\",\"bytes\":2897920}"),
                started.getStringExtra("stream"));

        Intent result = new Intent().putExtra("stream", "{\"id\":\"1\",\"volume\":0.4}");
        // The player's answer is fed back; the picker finishes and hands on the very same intent
        // instance, as assertSame checks.
        shadowOf(picker).receiveResult(started, Activity.RESULT_OK, result);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertSame(result, shadowOf(picker).getResultIntent());
    }

    @Test
    public void eachListShowsItsSource() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Stores one radio stream under the streams key, one favourite and one last-played entry,
        // so each source button has exactly one known row.
        preferences.edit().putString(CheckUpdatedStreams.STREAMS_KEY, "[{\"id\":1,\"title\":\"Radio One\",\"url\":\"http://one\"}]").commit();
        FavouritesStore.addFavourite(preferences, new JSONObject("{\"id\":2,\"title\":\"Fav Two\",\"url\":\"http://two\"}"));
        LastPlayedHelper.addLastPlayed(preferences, new JSONObject("{\"id\":3,\"title\":\"Last Three\",\"url\":\"http://three\"}"));

        // With the sleep timer extra the default list differs from the plain picker's, as the two
        // first rows show.
        Activity sleep = open(new Intent().putExtra(PlayerActivity.showSleepTimerSpinnerExtra, true));
        assertEquals("Angelic Pad|Music: freesound.org", row(list(sleep, 0), 0));

        Activity picker = open(new Intent());
        assertEquals("Relaxing meditation|Music: www.bensound.com", row(list(picker, 0), 0));
        assertEquals("Fav Two|", row(list(picker, R.id.favouritesBtn), 0));
        assertEquals("Last Three|", row(list(picker, R.id.lastPlayedBtn), 0));
        ListView radio = list(picker, R.id.radioBtn);
        assertEquals("Radio One|", row(radio, 0));

        // A radio stream is not downloaded, so it has no downloadUrl and no bytes.
        radio.performItemClick(null, 0, 0);
        // The stored numeric id 1 comes back as the string "1" in the stream handed to the player.
        assertEquals(json("{\"id\":\"1\",\"title\":\"Radio One\",\"url\":\"http://one\"}"),
                shadowOf(picker).getNextStartedActivity().getStringExtra("stream"));
    }
}
