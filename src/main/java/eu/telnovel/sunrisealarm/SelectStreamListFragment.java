/*
 * Turns a JSON array string of streams, each with id, title and url, into the picker's rows.
 * create stores the string as a fragment argument, and initTracks parses it each time the list
 * view is built. Each entry becomes a track with an empty credit, no download URL and zero bytes,
 * so the stream screen receives it without download keys.
 */
package eu.telnovel.sunrisealarm;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists radio streams {id, title, url} given as a JSON array string: the stream directory, the
 * favourites or the last played.
 */
public class SelectStreamListFragment extends SelectMusicPickerFragment {

    private static String logTag = "SelectStreamList";

    public static SelectStreamListFragment create(String streams) {
        Bundle arguments = new Bundle();
        arguments.putString("streams", streams);
        SelectStreamListFragment fragment = new SelectStreamListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected void initTracks() {
        tracks = new ArrayList<Track>();
        try {
            // If the text or an entry fails to parse, the loop stops there: tracks added before it
            // stay listed and later ones are dropped.
            JSONArray streams = new JSONArray(getArguments().getString("streams"));
            for (int i = 0; i < streams.length(); i++) {
                JSONObject stream = streams.getJSONObject(i);
                tracks.add(new Track(stream.getString("id"), stream.getString("title"), "",
                        stream.getString("url"), null, 0));
            }
        } catch (JSONException e) {
            Log.e(logTag, e.getMessage());
            e.printStackTrace();
        }
    }
}
