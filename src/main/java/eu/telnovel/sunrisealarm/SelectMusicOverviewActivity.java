package eu.telnovel.sunrisealarm;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.dratara.base.tools.CheckUpdatedStreams;

import org.json.JSONException;

import unnamed.BaseActivity;
import unnamed.FavouritesStore;
import unnamed.LastPlayedHelper;

/**
 * The picker: built-in tracks (or sleep sounds for the sleep timer), the radio directory, the
 * favourites and the last played, switched by a row of buttons. Its result is the stream screen's.
 */
public class SelectMusicOverviewActivity extends BaseActivity {

    /**
     * Log tag for the favourites read failure below.
     */
    private static String logTag = "SelectMusicOverview";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_music);

        // On recreation the fragment manager brings back the list that was shown.
        if (savedInstanceState == null) {
            onBuiltInBtnTapped(null);
        }
    }

    /**
     * The view is not used, so onCreate can call this with null.
     */
    public void onBuiltInBtnTapped(View view) {
        // When the caller asked for the sleep timer spinner, the built-in list holds the sleep
        // sounds instead of the alarm tracks.
        if (getIntent().getBooleanExtra(PlayerActivity.showSleepTimerSpinnerExtra, false)) {
            show(new SelectInternalSleepMusicFragment());
        } else {
            show(new SelectInternalMusicFragment());
        }
    }

    public void onRadioBtnTapped(View view) {
        // With no stream directory stored yet, the default "[]" gives an empty list.
        show(SelectStreamListFragment.create(preferences.getString(CheckUpdatedStreams.STREAMS_KEY, "[]")));
    }

    public void onFavouritesBtnTapped(View view) {
        // If the favourites cannot be read, the list already shown stays and the error is only
        // logged.
        try {
            show(SelectStreamListFragment.create(FavouritesStore.getFavourites(preferences).toString()));
        } catch (JSONException e) {
            Log.e(logTag, e.getMessage());
            e.printStackTrace();
        }
    }

    public void onLastPlayedBtnTapped(View view) {
        show(SelectStreamListFragment.create(LastPlayedHelper.getLastPlayed(preferences).toString()));
    }

    /**
     * Replace keeps one list in the container. Nothing goes on the back stack, so Back leaves the
     * picker rather than the list.
     */
    private void show(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(R.id.musicListContainer, fragment).commit();
    }
}
