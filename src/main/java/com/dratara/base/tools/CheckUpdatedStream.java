/*
 * Loads the stream directory kept under CheckUpdatedStreams.STREAMS_KEY once per check and
 * rewrites, in place, each saved stream whose id has a directory entry with a different url or
 * title. Alarms are saved one by one through AlarmScheduler.updateAlarm, while favourites and last
 * played are saved as whole arrays, each only when something in it changed. If any alarm changed,
 * the next alarm is scheduled again and a dialog lists the changed alarms' times and names.
 */
package com.dratara.base.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AlarmScheduler;
import unnamed.FavouritesStore;
import unnamed.LastPlayedHelper;
import unnamed.R;

/**
 * Gives the streams saved in the alarms, the favourites and the last played the url and title
 * the kept stream directory has for their id, keeping their volume.
 */
public class CheckUpdatedStream {
	private static String logTag = "CheckUpdatedStream";

	private Activity activity;
	private SharedPreferences preferences;
	private JSONArray directory;

	public CheckUpdatedStream(Activity activity) {
		this.activity = activity;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	public void check() {
		try {
			// With no directory kept, the empty array matches nothing and check changes nothing.
			directory = new JSONArray(preferences.getString(CheckUpdatedStreams.STREAMS_KEY, "[]"));

			StringBuilder changedAlarms = new StringBuilder();
			JSONArray alarms = AlarmScheduler.getAlarms(preferences, true);
			for (int i = 0; i < alarms.length(); i++) {
				JSONObject alarm = alarms.getJSONObject(i);
				if (update(alarm.optJSONObject("stream"))) {
					AlarmScheduler.updateAlarm(activity, preferences, i, alarm);
					// Each changed alarm adds a newline, its time and its name; trim drops the
					// first newline before the text goes into the dialog.
					changedAlarms.append('\n').append(alarm.optString("time")).append(' ').append(alarm.optString("name"));
				}
			}

			// Same keys as FavouritesStore and LastPlayedHelper write.
			JSONArray favourites = FavouritesStore.getFavourites(preferences);
			if (updateAll(favourites)) {
				preferences.edit().putString("favourites", favourites.toString()).commit();
			}
			JSONArray lastPlayed = LastPlayedHelper.getLastPlayed(preferences);
			if (updateAll(lastPlayed)) {
				preferences.edit().putString("lastPlayedItems", lastPlayed.toString()).commit();
			}

			if (changedAlarms.length() > 0) {
				AlarmScheduler.scheduleNextAlarm(preferences, activity);
				new AlertDialog.Builder(activity).setTitle(R.string.streams_updated_title)
						.setMessage(activity.getString(R.string.streams_updated_text, changedAlarms.toString().trim()))
						.setPositiveButton(R.string.general_okay, null).show();
			}
		} catch (JSONException e) {
			Log.e(logTag, e.getMessage());
			e.printStackTrace();
		}
	}

	private boolean updateAll(JSONArray streams) throws JSONException {
		boolean changed = false;
		for (int i = 0; i < streams.length(); i++) {
			// The compound OR still calls update after a change, so every stream in the array is
			// updated, not just the first.
			changed |= update(streams.optJSONObject(i));
		}
		return changed;
	}

	/**
	 * Built-in tracks have ids of their own ("0", "1", ...) that may equal a radio id, so only http
	 * streams are matched.
	 */
	private boolean update(JSONObject stream) throws JSONException {
		if (stream == null || !stream.optString("url").startsWith("http")) {
			return false;
		}
		for (int i = 0; i < directory.length(); i++) {
			JSONObject entry = directory.getJSONObject(i);
			// A stream without an id reads as -1, so it matches no entry unless the directory
			// holds id -1.
			if (entry.getInt("id") == stream.optInt("id", -1)
					&& !(entry.getString("url").equals(stream.getString("url")) && entry.getString("title").equals(stream.getString("title")))) {
				stream.put("url", entry.getString("url"));
				stream.put("title", entry.getString("title"));
				return true;
			}
		}
		return false;
	}
}
