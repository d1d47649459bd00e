package eu.telnovel.sunrisealarm;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the tracks a subclass puts into tracks (title and credit); a tap opens the stream screen
 * with the track, and the stream screen's saved result becomes the picker's result.
 */
public abstract class SelectMusicPickerFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static String logTag = "SelectMusicPicker";
    protected List<Track> tracks;

    /**
     * Must fill tracks before onCreateView reads it. It runs again each time the view is created.
     */
    protected abstract void initTracks();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initTracks();

        // Rows are built in the same order as tracks, so a row's position is its index in tracks.
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (Track track : tracks) {
            Map<String, String> row = new HashMap<String, String>();
            row.put("title", track.title);
            row.put("credit", track.credit);
            rows.add(row);
        }
        ListView list = new ListView(getActivity());
        // The keys title and credit fill the two text lines of simple_list_item_2.
        list.setAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "credit"}, new int[]{android.R.id.text1, android.R.id.text2}));
        list.setOnItemClickListener(this);
        return list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list has no header rows, so position indexes tracks directly.
        Track track = tracks.get(position);
        try {
            JSONObject stream = new JSONObject();
            stream.put("id", track.id);
            stream.put("title", track.title);
            stream.put("url", track.url);
            // Only built-in tracks are downloaded; the stream screen tells them apart by this key.
            if (track.downloadUrl != null) {
                stream.put("downloadUrl", track.downloadUrl);
                // Bytes is only sent together with downloadUrl. For streams it stays 0 and is left
                // out.
                stream.put("bytes", track.bytes);
            }

            // The picker's own extras (playThroughSpeaker, showSleepTimerSpinner) go on to the player.
            Intent intent = new Intent(getActivity(), PlayerActivity.class);
            intent.putExtras(getActivity().getIntent());
            intent.putExtra("stream", stream.toString());
            // The request code is not checked in onActivityResult. Any OK result from the player
            // ends the picker.
            startActivityForResult(intent, 1);
        } catch (JSONException e) {
            Log.e(logTag, e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The edited stream (and the sleep timer's duration) is the caller's answer, as it is.
        if (resultCode == Activity.RESULT_OK) {
            // On cancel the picker stays open, so another track can be tried.
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    /**
     * A null downloadUrl marks a stream that is played and not downloaded. Credit is the row's
     * second line.
     */
    public static class Track {
        String id;
        String title;
        String credit;
        String url;
        String downloadUrl;
        long bytes;

        public Track(String id, String title, String credit, String url, String downloadUrl, long bytes) {
            this.id = id;
            this.title = title;
            this.credit = credit;
            this.url = url;
            this.downloadUrl = downloadUrl;
            this.bytes = bytes;
        }
    }
}
