package com.dratara.base.player;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays one stream URL or file path with MediaPlayer and reports its states and errors to the
 * bound activities. MediaPlayer is made on the main thread, so its callbacks (and the listeners)
 * run there too, after the call that started playback has returned.
 */
public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener {
	private static String logTag = "PlayerService";

	/**
	 * This class never sets STATE_UNKNOWN; PlayerActivity reports it while not bound.
	 */
	public enum PlayerState {
		STATE_IDLE,
		STATE_PREPARING,
		STATE_BUFFERING,
		STATE_READY,
		STATE_ENDED,
		STATE_STOPPED_BY_USER,
		STATE_UNKNOWN
	}

	public enum PlayerError {
		// setDataSource refused the url or path
		ERROR_SOURCE,
		// MediaPlayer reported an error while preparing or playing
		ERROR_PLAYBACK
	}

	public interface PlayerListener {
		void onPlayerStateChanged(PlayerState playerState);
		void onPlayerError(PlayerError playerError);
		void onPlayerEvent(String event);
		void onPlayerTextChanged(String text);
		void onPlayerStatusChanged(String text);
		void onPlayerUpdated();
	}

	/**
	 * A local binder, so only callers in this process can use getService.
	 */
	public class PlayerBinder extends Binder {
		public PlayerService getService() {
			return PlayerService.this;
		}
	}

	private final IBinder binder = new PlayerBinder();
	private final List<PlayerListener> listeners = new ArrayList<>();
	private MediaPlayer mediaPlayer;
	private PlayerState playerState = PlayerState.STATE_IDLE;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void addListener(PlayerListener listener) {
		// Duplicates are ignored, so a repeated add does not double the callbacks.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(PlayerListener listener) {
		listeners.remove(listener);
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	/**
	 * The usage decides the volume stream the system plays through, so it follows audioStream.
	 */
	public void play(String url, int audioStream) {
		Log.d(logTag, "play " + url);
		// Only one MediaPlayer exists at a time. Releasing the old one ends its callbacks before
		// the new source starts.
		release();

		mediaPlayer = new MediaPlayer();
		// Attributes must be set before preparing, or they do not apply to this playback.
		mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
				.setUsage(audioStream == AudioManager.STREAM_ALARM ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build());
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnErrorListener(this);

		try {
			mediaPlayer.setDataSource(url);
			// The state is reported before prepareAsync. onPrepared follows later on the main
			// thread.
			setState(PlayerState.STATE_PREPARING);
			mediaPlayer.prepareAsync();
		} catch (IOException | IllegalArgumentException e) {
			Log.e(logTag, "setDataSource failed: " + e.getMessage());
			e.printStackTrace();
			// told from the main looper like every other error, so the caller finishes first
			new Handler(Looper.getMainLooper()).post(() -> fail(PlayerError.ERROR_SOURCE));
		}
	}

	public void stop() {
		// The player is gone before listeners hear STATE_STOPPED_BY_USER, so no completion can
		// follow it.
		release();
		setState(PlayerState.STATE_STOPPED_BY_USER);
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		player.start();
		setState(PlayerState.STATE_READY);
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		setState(PlayerState.STATE_ENDED);
	}

	@Override
	public boolean onInfo(MediaPlayer player, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			setState(PlayerState.STATE_BUFFERING);
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			setState(PlayerState.STATE_READY);
		}
		// Other info codes leave the state unchanged.
		return false;
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		Log.e(logTag, "onError what: " + what + " extra: " + extra);
		// true keeps MediaPlayer from calling onCompletion after the error
		fail(PlayerError.ERROR_PLAYBACK);
		return true;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	/**
	 * The state goes first, so the error text a screen shows is not replaced by the idle state's.
	 */
	private void fail(PlayerError error) {
		release();
		setState(PlayerState.STATE_IDLE);
		// A copy, so a listener may remove itself while being told.
		for (PlayerListener listener : new ArrayList<>(listeners)) {
			listener.onPlayerError(error);
		}
	}

	private void release() {
		// A second call finds null and does nothing.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void setState(PlayerState state) {
		playerState = state;
		// a copy, because listeners remove themselves while being told (MainActivity on a stop)
		for (PlayerListener listener : new ArrayList<>(listeners)) {
			listener.onPlayerStateChanged(state);
		}
	}
}
