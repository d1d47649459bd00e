package com.dratara.base.player;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dratara.base.tools.CheckUpdatedStreams;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.LastPlayedHelper;

/**
 * Base of every screen that plays: binds PlayerService, starts and stops playback on it, sets
 * the volume of the audio stream it plays through and shows the ongoing player notification.
 */
public abstract class PlayerActivity extends Activity implements ServiceConnection, PlayerService.PlayerListener {
	private static String logTag = "PlayerActivity";

	// MainActivity's error notification uses 18
	private static int notificationId = 17;

	protected SharedPreferences preferences;

	private PlayerService playerService;
	private boolean keepPlaying;

	// a playback request made before the service was connected
	private JSONObject pendingStream;
	private String[] pendingUrls;
	private float pendingVolume;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Binding is asynchronous. Until onServiceConnected runs, play requests wait in the
		// pending fields. BIND_AUTO_CREATE starts the service if it is not running.
		bindService(new Intent(this, PlayerService.class), this, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		Log.d(logTag, "onServiceConnected");
		playerService = ((PlayerService.PlayerBinder) binder).getService();
		// addListener skips duplicates, so startPlayback adding this screen again changes nothing.
		playerService.addListener(this);

		// pendingUrls marks a waiting request. It is cleared before the replay, so the request
		// runs once.
		if (pendingUrls != null) {
			String[] urls = pendingUrls;
			pendingUrls = null;
			startPlayback(pendingStream, urls, pendingVolume);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		playerService = null;
	}

	public PlayerService getPlayerService() {
		return playerService;
	}

	public void startPlayback(JSONObject stream, String[] urls, float volume) {
		// Only the last request made before the connection is kept; each earlier one is
		// overwritten.
		if (playerService == null) {
			pendingStream = stream;
			pendingUrls = urls;
			pendingVolume = volume;
			return;
		}

		playerService.addListener(this);
		// Sets the volume of the same stream that play uses: the alarm stream, or the music stream
		// when playThroughSpeaker is false.
		setVolume(volume, AudioManager.STREAM_ALARM);
		// urls needs at least one entry, and only the first is played.
		playerService.play(urls[0], getAudioStream(AudioManager.STREAM_ALARM));

		// only streams from the net belong in the last played list, not local files
		if (urls[0].startsWith("http")) {
			try {
				LastPlayedHelper.addLastPlayed(preferences, stream);
			} catch (JSONException e) {
				Log.e(logTag, e.getMessage());
				e.printStackTrace();
			}
		}
	}

	public void stopPlayback() {
		// Dropping a waiting request means a stop made before the connection also cancels the
		// later start.
		pendingUrls = null;
		if (playerService != null) {
			playerService.stop();
		}

		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
	}

	public void setKeepPlaying(boolean keepPlaying) {
		this.keepPlaying = keepPlaying;
	}

	public PlayerService.PlayerState getPlayerState() {
		// STATE_UNKNOWN stands for "not bound yet".
		if (playerService == null) {
			return PlayerService.PlayerState.STATE_UNKNOWN;
		}
		return playerService.getPlayerState();
	}

	/**
	 * Called from IncreaseVolumeTimer's timer thread too; AudioManager needs no main thread.
	 */
	public void setVolume(float volume, int streamType) {
		int stream = getAudioStream(streamType);
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// volume is a fraction from 0 to 1 of the stream's maximum. With a maximum of 7, 0.5 gives
		// round(3.5) = 4. Flags 0 show no volume UI.
		audioManager.setStreamVolume(stream, Math.round(volume * audioManager.getStreamMaxVolume(stream)), 0);
	}

	/**
	 * playThroughSpeaker=false moves playback and its volume to the music stream, which follows a
	 * connected speaker, whatever stream the caller names.
	 */
	private int getAudioStream(int streamType) {
		// A missing extra counts as true, so playback stays on the requested stream.
		if (!getIntent().getBooleanExtra("playThroughSpeaker", true)) {
			return AudioManager.STREAM_MUSIC;
		}
		return streamType;
	}

	public void showPlayerNotification(int icon, String title, String text) {
		// REORDER_TO_FRONT brings the running screen back instead of starting a second one.
		Intent intent = new Intent(this, getClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Android 12 requires a mutability flag. FLAG_UPDATE_CURRENT keeps one PendingIntent for
		// notificationId.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// The notification is ongoing, so it cannot be swiped away. Only stopPlayback or the idle
		// state removes it.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "InformationChannel")
				.setSmallIcon(icon)
				.setContentTitle(title)
				.setContentText(text)
				.setOngoing(true)
				.setContentIntent(pendingIntent);

		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, builder.build());
	}

	public SharedPreferences getTooltipPreferences() {
		// Show counts live in their own "tooltips" file, apart from the default preferences; the
		// app start count is kept there too.
		return getSharedPreferences("tooltips", Context.MODE_PRIVATE);
	}

	protected boolean hasStreamInfo() {
		// Any stored directory counts, even an empty "[]".
		return preferences.getString(CheckUpdatedStreams.STREAMS_KEY, null) != null;
	}

	protected void handleMissingStreamInfo() {
		// The fetch runs in the background. Without network nothing is stored.
		new CheckUpdatedStreams(this).check();
	}

	@Override
	public void onDestroy() {
		if (playerService != null) {
			// removed first, so the stop below reaches no destroyed screen
			playerService.removeListener(this);
			// a rotation recreates the screen, which goes on with the running playback
			if (!keepPlaying && !isChangingConfigurations()) {
				stopPlayback();
			}
		}
		// onCreate always binds, so the unbind always applies.
		unbindService(this);
		super.onDestroy();
	}

	@Override
	public void onPlayerStateChanged(PlayerService.PlayerState playerState) {
		// the player goes idle only on an error, so nothing is listened to any more
		if (playerState == PlayerService.PlayerState.STATE_IDLE) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
		}
		// Every state is also reported by name through onPlayerEvent.
		onPlayerEvent(playerState.name());
	}

	/**
	 * The empty defaults below let subclasses override only the callbacks they need.
	 */
	@Override
	public void onPlayerError(PlayerService.PlayerError playerError) {
	}

	@Override
	public void onPlayerEvent(String event) {
	}

	@Override
	public void onPlayerTextChanged(String text) {
	}

	@Override
	public void onPlayerStatusChanged(String text) {
	}

	@Override
	public void onPlayerUpdated() {
	}
}
