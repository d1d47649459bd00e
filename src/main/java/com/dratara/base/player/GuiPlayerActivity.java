/*
 * Extends PlayerActivity with a state line and a cover view. play stores the stream, starts
 * playback and runs the loading animation on the state line. Each player state then sets a text,
 * and STATE_READY stops the animation and shows infoMessage. searchTrackInfo looks up the stored
 * stream's title, and onSearchResult replaces the text, loads the cover and makes the cover open
 * the track page. searchTrackInfo reads the stream that play stored, so play must run first.
 */
package com.dratara.base.player;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratara.base.tools.ITunesSearch;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.R;

/**
 * A player screen with a state line and a cover: shows the player's state while it loads and the
 * track found by the iTunes search. The subclass's layout (activity_stream_detail) holds the views.
 */
public abstract class GuiPlayerActivity extends PlayerActivity implements ITunesSearch.Callback {
	private static String logTag = "GuiPlayerActivity";

	protected TextView infoText;
	protected ImageView coverImage;
	protected Animation loadingAnimation;
	// shown in infoText once the player is ready
	protected String infoMessage;
	protected ITunesSearch iTunesSearch;

	private JSONObject stream;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		infoText = (TextView) findViewById(R.id.infoText);
		coverImage = (ImageView) findViewById(R.id.coverImage);
		loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading);
	}

	public void play(JSONObject stream, String[] urls, float volume) {
		// Defaults keepPlaying to true, so destroying this screen leaves the playback running.
		play(stream, urls, volume, true);
	}

	public void play(JSONObject stream, String[] urls, float volume, boolean keepPlaying) {
		this.stream = stream;
		setKeepPlaying(keepPlaying);
		startPlayback(stream, urls, volume);
		// stopped in onPlayerStateChanged once the player is ready
		infoText.startAnimation(loadingAnimation);
	}

	@Override
	public void onPlayerStateChanged(PlayerService.PlayerState playerState) {
		super.onPlayerStateChanged(playerState);

		// States not matched here, such as STATE_ENDED, leave the text and the animation as they
		// are.
		if (playerState == PlayerService.PlayerState.STATE_IDLE) {
			infoText.setText(getString(R.string.player_state_idle));
		} else if (playerState == PlayerService.PlayerState.STATE_PREPARING) {
			infoText.setText(getString(R.string.player_state_preparing));
		} else if (playerState == PlayerService.PlayerState.STATE_BUFFERING) {
			infoText.setText(getString(R.string.player_state_buffering));
		} else if (playerState == PlayerService.PlayerState.STATE_STOPPED_BY_USER) {
			infoText.setText(getString(R.string.player_state_stopped));
		} else if (playerState == PlayerService.PlayerState.STATE_READY) {
			infoText.clearAnimation();
			infoText.setText(infoMessage);
		}
	}

	public void searchTrackInfo() {
		// A new search replaces the old one, and the old answer is dropped so it cannot overwrite
		// the newer one.
		if (iTunesSearch != null) {
			iTunesSearch.cancel();
		}
		iTunesSearch = new ITunesSearch(this, this);

		try {
			// Without a title key the JSONException is logged and no search starts, so the current
			// text stays.
			iTunesSearch.search(stream.getString("title"));
		} catch (JSONException e) {
			Log.e(logTag, e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void onSearchResult(String msg, String image30, final String pageUrl) {
		infoText.clearAnimation();
		coverImage.clearAnimation();
		infoText.setText(msg);

		// Without artwork the cover keeps its previous image.
		if (image30 != null) {
			ImageLoader.getInstance().displayImage(image30, coverImage);
		}

		// Without a page link, any listener set by an earlier result stays on the cover.
		if (pageUrl != null) {
			coverImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl)));
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		// an answer arriving after this would write into a gone screen
		if (iTunesSearch != null) {
			iTunesSearch.cancel();
		}
		super.onDestroy();
	}
}
