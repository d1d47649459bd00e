/*
 * check reads the directory address from a string resource, downloads the body on a new thread and
 * hands it to keep on the UI thread. keep normalises the body through JSONArray and stores it only
 * when it differs from the kept string. It then runs CheckUpdatedStream so the saved streams pick
 * up the new entries. A failed download, or a body that is not a JSON array, leaves the kept
 * directory untouched.
 */
package com.dratara.base.tools;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.R;

/**
 * Fetches the stream directory (a JSON array of radio streams) and keeps it in the preferences
 * when it changed; without network nothing changes.
 */
public class CheckUpdatedStreams {
	public static final String STREAMS_KEY = "streamDirectory";
	private static String logTag = "CheckUpdatedStreams";

	private Activity activity;

	public CheckUpdatedStreams(Activity activity) {
		this.activity = activity;
	}

	public void check() {
		final String address = activity.getString(R.string.stream_directory_url);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
					final StringBuilder body = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						body.append(line).append('\n');
					}
					reader.close();
					connection.disconnect();

					// The preferences and the follow-up AlertDialog of CheckUpdatedStream are
					// handled on the UI thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							keep(body.toString());
						}
					});
				} catch (IOException e) {
					Log.e(logTag, "stream directory not loaded: " + e.getMessage());
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void keep(String body) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		try {
			// Re-serialising makes the comparison ignore the body's whitespace and line breaks, so
			// an unchanged directory is not written again.
			String directory = new JSONArray(body).toString();
			if (!directory.equals(preferences.getString(STREAMS_KEY, null))) {
				preferences.edit().putString(STREAMS_KEY, directory).commit();
				// The saved streams follow the new directory on this start, not only on the next one.
				new CheckUpdatedStream(activity).check();
			}
		} catch (JSONException e) {
			Log.e(logTag, e.getMessage());
			e.printStackTrace();
		}
	}
}
