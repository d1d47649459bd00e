package com.dratara.base.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.R;

/**
 * Looks a term up in the iTunes-style search service (string resource itunes_search_url) off the
 * main thread and answers on the main thread with "artist - track", the 30px artwork and the
 * track's page; without a hit it answers with the term and no links.
 */
public class ITunesSearch {
	private static String logTag = "ITunesSearch";

	public interface Callback {
		void onSearchResult(String msg, String image30, String pageUrl);
	}

	private Context context;
	private Callback callback;
	// read on the main thread when the answer arrives
	private boolean cancelled;

	public ITunesSearch(Context context, Callback callback) {
		this.context = context;
		this.callback = callback;
	}

	public void search(final String term) {
		final String base = context.getString(R.string.itunes_search_url);
		// The answer is posted to the main looper, whatever thread called search.
		final Handler mainHandler = new Handler(Looper.getMainLooper());

		new Thread(new Runnable() {
			@Override
			public void run() {
				// These defaults are the answer whenever there is no hit or an error occurs.
				String msg = term;
				String image30 = null;
				String pageUrl = null;
				try {
					// The term is form-encoded, so "Blue Sky" becomes "Blue+Sky". limit=1 asks for
					// the first hit only.
					URL url = new URL(base + "?term=" + URLEncoder.encode(term, "UTF-8") + "&entity=song&limit=1");
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
					StringBuilder body = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						body.append(line);
					}
					reader.close();
					connection.disconnect();

					JSONArray results = new JSONObject(body.toString()).getJSONArray("results");
					if (results.length() > 0) {
						JSONObject hit = results.getJSONObject(0);
						// A hit without artistName or trackName throws before msg is set, so the
						// answer stays the term with no links.
						msg = hit.getString("artistName") + " - " + hit.getString("trackName");
						image30 = hit.optString("artworkUrl30", null);
						pageUrl = hit.optString("trackViewUrl", null);
					}
				} catch (IOException | JSONException e) {
					Log.e(logTag, "search failed: " + e.getMessage());
					e.printStackTrace();
				}

				final String answerMsg = msg;
				final String answerImage = image30;
				final String answerPage = pageUrl;
				// Posted even after a failure, so the loading state always ends.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Read on the main thread, the same thread GuiPlayerActivity cancels from,
						// so no answer follows a cancel.
						if (!cancelled) {
							callback.onSearchResult(answerMsg, answerImage, answerPage);
						}
					}
				});
			}
		}).start();
	}

	public void cancel() {
		// The request itself runs on; only its answer is dropped.
		cancelled = true;
	}
}
