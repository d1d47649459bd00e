/*
 * Full-screen clock screen that switches between a normal view and a dark night mode, and in night
 * mode can play a chosen stream under a sleep countdown. While night mode is on,
 * dispatchTouchEvent consumes every finger-lift and routes it to the color button, to the
 * stream/sleep-timer button or to a mode toggle. The stream screen returns through
 * onActivityResult, which stores the stream and the timer length, starts or reattaches to the
 * player service and starts the SleepTimer. The timer's finish, a player error and leaving night
 * mode each end playback. currentState, currentStream and the remaining timer time are saved in
 * onSaveInstanceState and replayed in onCreate, so a recreated screen resumes the same mode.
 */
package com.dratara.base;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dratara.base.gdpr.ConsentActivity;
import com.dratara.base.player.PlayerActivity;
import com.dratara.base.player.PlayerService;
import com.dratara.base.tools.CheckUpdatedStream;
import com.dratara.base.tools.CheckUpdatedStreams;
import com.rtugeek.android.colorseekbar.ColorSeekBar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AlarmScheduler;
import unnamed.BaseTipDialog;
import unnamed.BrightnessController;
import unnamed.OneButtonTipDialog;
import unnamed.R;
import unnamed.SleepTimer;
import unnamed.TooltipStore;

/**
 * Subclasses only have to name their settings screen through getSettingsActivity; the player
 * callbacks come from PlayerActivity, and the touch and color callbacks come from the two
 * interfaces.
 */
public abstract class MainActivity extends PlayerActivity implements View.OnTouchListener, ColorSeekBar.OnColorChangeListener {
	private static String logTag = "base\\" + MainActivity.class.getSimpleName();

	protected FrameLayout rootLayout;
	private Button settingsButton;
	private ImageButton nightmodeButton;
	private ImageButton infoButton;
	private ImageButton nightmodeColorButton;
	private TextClock clockText;
	private TextView clockAmPmText;
	private LinearLayout clockWrapper;
	private TextView dateText;
	private TextView nextAlarmText;
	private TextView nightmodeInfoText;
	protected TextView streamInfoText;
	private ImageView alarmIcon;

	private RelativeLayout colorSliderWrapper;
	private ColorSeekBar colorSlider;

	protected SleepTimer sleepTimer;
	/**
	 * Length of the sleep countdown in milliseconds: 3,600,000 ms is 60 minutes. It is replaced by
	 * the picked duration in onActivityResult or by the saved time left in onCreate.
	 */
	protected long sleepTimerMillis = 3600000;

	/**
	 * The chosen stream as JSON; its "title", "url" and "volume" keys are read when playback, the
	 * notification and the timer are started.
	 */
	protected JSONObject currentStream;
	protected boolean showingReleaseNotes;
	protected BrightnessController brightnessController;
	/**
	 * Drives visibility, touch routing and what is saved; most transitions go through
	 * enterNightMode, exitNightMode, onActivityResult, the timer's onFinish and onPlayerError.
	 */
	protected NightModeState currentState = NightModeState.DEFAULT;

	/**
	 * Set when the stream screen is launched and cleared in onResume and onActivityResult, so
	 * repeated taps on the button cannot open it twice.
	 */
	private boolean selectingStream;

	private static String tipShownKey = "tip_nightmode_brightness_color";
	private BaseTipDialog tooltip;
	private TooltipStore tooltipStore;

	/**
	 * DEFAULT is the normal clock, NIGHTMODE_ON the dark clock without playback, and
	 * NIGHTMODE_ON_PLAYER_ON the dark clock with a stream and a running sleep timer.
	 */
	public enum NightModeState {
		DEFAULT,
		NIGHTMODE_ON,
		NIGHTMODE_ON_PLAYER_ON
	}


	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		super.onServiceConnected(name, binder);
		Log.d(logTag, "onServiceConnected");
		// The activity is detached first and re-attached only while a player session is active, so
		// in the other states it gets no player callbacks after a reconnect.
		getPlayerService().removeListener(this);

		if (currentState == NightModeState.NIGHTMODE_ON_PLAYER_ON) {
			getPlayerService().addListener(this);

			try {
				showPlayerNotification(R.drawable.ic_logo_notif, getString(R.string.instructions_general_5_title), "You are listening to " + currentStream.getString("title"));
			} catch (JSONException e) {
				Log.e(logTag, e.getMessage());
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// show the ConsentActivity if it hasn't been agreed on yet
		if (!preferences.getBoolean(ConsentActivity.CONSENT_GIVEN_KEY, false)) {
			Intent i = new Intent(this, ConsentActivity.class);
			startActivity(i);
		}

		// Restore runs before setContentView, so only plain fields are filled here; the views are
		// updated further down once initViews has created them.
		if (savedInstanceState != null && savedInstanceState.getSerializable("currentState") != null) {
			currentState = (NightModeState) savedInstanceState.getSerializable("currentState");
			if (currentState == NightModeState.NIGHTMODE_ON_PLAYER_ON) {
				// The countdown resumes from the time left when the old instance saved its state,
				// not from the full duration.
				sleepTimerMillis = savedInstanceState.getLong("millisUntilFinished");

				try {
					currentStream = new JSONObject(savedInstanceState.getString("stream"));
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e(logTag, e.getMessage());
				}

				hideSystemUi();
			}
		}

		setContentView(R.layout.activity_main);

		try {
			initViews();
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(logTag, e.getMessage());
		}

		// Must exist before enterNightMode below, which reads the tooltip show count.
		tooltipStore = new TooltipStore(getTooltipPreferences());

		// Update checks run only when no release notes are due, so at most one of them can put a
		// dialog on screen at start.
		if (shouldShowReleaseNotes()) {
			showReleaseNotes();
		} else {
			new CheckUpdatedStreams(this).check();
			new CheckUpdatedStream(this).check();
		}

		// starts night mode with the last TextView text intact
		String streamInfoTextText = streamInfoText.getText().toString();
		// enterNightMode always sets NIGHTMODE_ON, so the restored state is kept here and written
		// back afterwards to preserve NIGHTMODE_ON_PLAYER_ON.
		NightModeState newState = currentState;

		if (currentState != NightModeState.DEFAULT) {
			if (brightnessController != null) {
				brightnessController.restoreSystemBrightness();
			}

			enterNightMode();
			currentState = newState;
		}

		if (currentState == NightModeState.NIGHTMODE_ON_PLAYER_ON) {
			settingsButton.setVisibility(View.INVISIBLE);
			streamInfoText.setText(streamInfoTextText);
			streamInfoText.setVisibility(View.VISIBLE);

			try {
				// Uses the sleepTimerMillis restored above and the currentStream title; a stream
				// that failed to parse ends up in the catch below.
				startSleepTimer();
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(logTag, e.getMessage());
			}
		} else {
			settingsButton.setVisibility(View.VISIBLE);
			streamInfoText.setVisibility(View.GONE);
		}

		// The two orientation codes get different info text: code 2 gets only the general line,
		// code 1 gets the extra line first.
		if (getResources().getConfiguration().orientation == 2) {
            nightmodeInfoText.setText(getString(R.string.mainActivity_nightModeInfo));
        } else if (getResources().getConfiguration().orientation == 1) {
            nightmodeInfoText.setText(getString(R.string.mainActivity_nightModeInfo_landscape) + "\n" + getString(R.string.mainActivity_nightModeInfo));
        }

        if (!hasStreamInfo()) {
            handleMissingStreamInfo();
        }
	}

	/**
	 * Notes are due once per versionName, keyed as "releaseNotesShown_" plus the version. If the
	 * package cannot be looked up, no notes are shown and the update checks run instead.
	 */
	private boolean shouldShowReleaseNotes() {
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			boolean shown = preferences.getBoolean("releaseNotesShown_" + version, false);
			return !shown;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.e(logTag, e.getMessage());
			return false;
		}
	}

	private void showReleaseNotes() {
		// Set while the dialog is open and cleared only when OK is pressed.
		showingReleaseNotes = true;

		new MaterialDialog.Builder(this).title(R.string.releasenotes_title).content(R.string.releasenotes_text).positiveText(R.string.general_okay).onPositive(new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction action) {
				dialog.dismiss();

				try {
					String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					// Written with commit, so the flag is stored before the dialog callback
					// returns.
					preferences.edit().putBoolean("releaseNotesShown_" + version, true).commit();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					Log.e(logTag, e.getMessage());
				}
				showingReleaseNotes = false;
			}
		}).show();
	}

	public void onResume() {
		super.onResume();
		// Returning from any other screen re-enables the stream button.
		selectingStream = false;

		try {
			// Refreshed on every resume because the next alarm can change while another screen is
			// open.
			nextAlarmText.setText(getNextAlarmText());
		} catch (JSONException e) {
			Log.e(logTag, e.getMessage());
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("currentState", currentState);

		if (currentState == NightModeState.NIGHTMODE_ON_PLAYER_ON) {
			// sleepTimer is set whenever the state is NIGHTMODE_ON_PLAYER_ON along every path that
			// enters it here, since onFinish and onPlayerError leave that state when they drop the
			// timer.
			outState.putLong("millisUntilFinished", sleepTimer.millisUntilFinished);
		}

		// The stream is saved in any state that has one, but onCreate reads it back only for
		// NIGHTMODE_ON_PLAYER_ON.
		if (currentStream != null) {
			outState.putString("stream", currentStream.toString());
		}


		super.onSaveInstanceState(outState);
	}

	private void initViews() throws JSONException {
		rootLayout = (FrameLayout) findViewById(R.id.layout);
		settingsButton = (Button) findViewById(R.id.settingsBtn);

		Drawable drawable = null;
		if (Build.VERSION.SDK_INT >= 21) {
			drawable = getResources().getDrawable(getButtonBackgroundRes(), getTheme());
		} else {
			drawable = getResources().getDrawable(getButtonBackgroundRes());
		}
		// The background must be a StateListDrawable whose current state is a GradientDrawable;
		// the 2-pixel stroke goes onto that current state.
		GradientDrawable gd = (GradientDrawable) ((StateListDrawable) drawable).getCurrent();
		gd.setStroke(2, Color.WHITE);
		settingsButton.setBackground(drawable);

		nightmodeButton = (ImageButton) findViewById(R.id.nightmodeBtn);
		// The touch listener only changes alpha and returns false, so the button's own click
		// handling still runs.
		nightmodeButton.setOnTouchListener(this);

		infoButton = (ImageButton) findViewById(R.id.infoBtn);
		infoButton.setOnTouchListener(this);

		clockText = (TextClock) findViewById(R.id.textClock);
		clockAmPmText = (TextView) findViewById(R.id.textClockAMPM);
		dateText = (TextView) findViewById(R.id.textDate);

		nextAlarmText = (TextView) findViewById(R.id.textNextAlarm);
		nextAlarmText.setText(getNextAlarmText());

		nightmodeInfoText = (TextView) findViewById(R.id.tvNightmodeInfo);
        nightmodeInfoText.setVisibility(View.GONE);
        nightmodeInfoText.setText(getString(R.string.mainActivity_nightModeInfo_landscape) + "\n" + getString(R.string.mainActivity_nightModeInfo));

		streamInfoText = (TextView) findViewById(R.id.tvStreamInfo);
		streamInfoText.setVisibility(View.GONE);

        alarmIcon = (ImageView) findViewById(R.id.ivAlarmIcon);

        colorSliderWrapper = (RelativeLayout) findViewById(R.id.colorSliderWrapper);
		colorSlider = (ColorSeekBar) findViewById(R.id.colorSlider);
		colorSlider.setOnColorChangeListener(this);
		// Slider position 50 is the default until the user has moved the slider once.
		colorSlider.setColorBarPosition(preferences.getInt("nightClockColorBarPosition", 50));
		colorSlider.setShowAlphaBar(true);
		colorSlider.setBarHeight(10);
		colorSlider.setThumbHeight(40);

		dateText.setText(formatDate());

        nightmodeColorButton = (ImageButton) findViewById(R.id.nightmodeColorBtn);

		if (!DateFormat.is24HourFormat(this)) {
			// In 12-hour mode the clock shows "hh:mm", and the am/pm marker is written once from
			// the time at creation rather than ticking with the clock.
			clockText.setFormat12Hour("hh:mm");

			SimpleDateFormat dateFormat = new SimpleDateFormat("a");
			clockAmPmText.setText(dateFormat.format(new Date()));
		} else {
			// hide the ampm information
			clockAmPmText.setVisibility(View.GONE);
		}


		if (getResources().getConfiguration().orientation == 1) {
			clockWrapper = (LinearLayout) findViewById(R.id.textClockWrapper2);

			// Registered only for orientation code 1, where the am/pm wrapper is placed relative
			// to the measured clock text.
			clockText.getViewTreeObserver().addOnPreDrawListener(
					new ViewTreeObserver.OnPreDrawListener() {
						@Override
						public boolean onPreDraw() {
							// because clockWrapper is nested, we have to check if the TextClock is already
							// drawn and can't just set the topMargin to a value

							// remove the observer, because once the view is there, we're okay
							// we need to check if the viewTree observer is still alive. Otherwise
							// it might happen, that it was already destroyed.
							if (clockText.getViewTreeObserver().isAlive() && clockText.getWidth() > 0) {
								clockText.getViewTreeObserver().removeOnPreDrawListener(this);
							}

							// now we know that the clockText has been measured, which means their orientation, position, etc.
							if (clockText.getWidth() > 0) {
								Rect textBounds = new Rect();
								TextPaint textPaint = clockText.getPaint();
								textPaint.getTextBounds(clockText.getText().toString(), 0, clockText.getText().length(), textBounds);

								// modify layoutParams
								RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) clockWrapper.getLayoutParams();
								params.width = textBounds.width();
								// The wrapper is as wide as the drawn digits and sits below the
								// text bounds, centered in the spare height; for example, bounds
								// 80 high in a 120-high view give 80 + (120 - 80) / 2 = 100.
								params.topMargin = textBounds.height() + (clockText.getHeight() - textBounds.height()) / 2;
								clockWrapper.setLayoutParams(params);
							}

							// Returning true lets the current frame draw even while the listener
							// is still registered.
							return true;
						}
					});
		}
	}

	private String formatDate() {
		Locale locale = null;
		if (Build.VERSION.SDK_INT >= 24) {
			// From API 24 the first locale of the configuration's list is used; older versions
			// only have the single locale field.
			locale = getResources().getConfiguration().getLocales().get(0);
		} else {
			locale = getResources().getConfiguration().locale;
		}
		Log.d(logTag, "language: " + locale.getLanguage());

		String pattern = "EEE, MMM d";
		// German gets day-before-month order, for example a Tuesday, 5 March becomes "Tue, 5. Mar"
		// style instead of "Tue, Mar 5".
		if (locale.getLanguage().toLowerCase().equals("de")) {
			pattern = "EEE, d. MMM";
		}

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
		return simpleDateFormat.format(new Date());
	}

	private String getNextAlarmText() throws JSONException {
		String text = "";

		JSONObject alarmJson = AlarmScheduler.getNextAlarm(preferences);
        if (alarmJson != null) {
        	GregorianCalendar calendar = AlarmScheduler.getAlarmTime(alarmJson);

        	String time = "";
        	if (!DateFormat.is24HourFormat(this)) {
                // hh gives 01 to 12, so a 13:05 alarm is shown as the weekday, then 01:05 pm; the
                // suffix is decided from HOUR_OF_DAY, where 12 and above means pm.
                SimpleDateFormat dateFormat = new SimpleDateFormat("E, hh:mm");
                time += dateFormat.format(calendar.getTime());

                if (calendar.get(GregorianCalendar.HOUR_OF_DAY) >= 12) {
                    time += " pm";
                } else {
                    time += " am";
                }
            } else {
				SimpleDateFormat dateFormat = new SimpleDateFormat("E, HH:mm");
				time += dateFormat.format(calendar.getTime());
			}
			// The localized string carries a %TIME% placeholder that is replaced with the
			// formatted time.
			text = getString(R.string.mainActivity_nextAlarm_Time).replace("%TIME%", time);
        } else {
        	text = getString(R.string.mainActivity_noAlarmSet);
        }

        return text;
	}

	/**
	 * Subclasses return the settings screen class that the settings button opens.
	 */
	protected abstract Class getSettingsActivity();

	public void onSettingsBtnTouched(View view) {
		Log.d("bedr radio", "onSettingsBtnTouched");

		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(18);

		Intent intent = new Intent(this, getSettingsActivity());
		startActivity(intent);

		overridePendingTransition(R.anim.right_in_animation, R.anim.left_out_animation);
	}
	
	public void onNightmodeBtnTouched(View view) {
		toggleNightMode();
	}

	public void onInfoBtnTouched(View view) {
		Intent intent;

		try {
			// An app-level InfoActivity is preferred when that class is on the classpath;
			// otherwise the base one is opened.
			Class infoActivityClass = Class.forName("com.dratara.app.InfoActivity");
			intent = new Intent(this, infoActivityClass);
		} catch (ClassNotFoundException e) {
			// fall back to the base InfoActivity
			intent = new Intent(this, InfoActivity.class);
		}

		startActivity(intent);
	}

	/**
	 * If night mode is on, calling this method will turn it off, unless the color slider is shown.
	 * If night mode is off, calling this method will turn it on.
	 */
	private void toggleNightMode() {
		if (currentState == NightModeState.DEFAULT) {
			enterNightMode();
		} else {
			if (colorSliderWrapper.getVisibility() != View.VISIBLE) {
				exitNightMode();
			}
		}
	}

	protected void enterNightMode() {
		// The state is set first because the tooltip and touch routing below already depend on
		// being in night mode.
		currentState = NightModeState.NIGHTMODE_ON;

		// instruct the system to keep the screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		rootLayout.setBackgroundColor(Color.BLACK);
		nightmodeButton.setVisibility(View.INVISIBLE);
		infoButton.setVisibility(View.INVISIBLE);
		nightmodeColorButton.setVisibility(View.VISIBLE);

		// The saved night color, with blue as the default, is applied to every text, the button
		// stroke and the icons.
		applyNightColor(preferences.getInt("nightClockColor", Color.BLUE));

		nightmodeInfoText.setVisibility(View.VISIBLE);

		settingsButton.setVisibility(View.VISIBLE);
		settingsButton.setText(getString(R.string.mainActivity_button_sleeptimer));

		// A fresh controller is made on each entry. exitNightMode and the restore path in onCreate
		// call restoreSystemBrightness on it to bring back the system level.
		brightnessController = new BrightnessController(preferences, getWindow(), getContentResolver());

		// The tip is shown only while its stored show count is 0 and no other tip is on screen, so
		// it appears once; the count goes up only after show() succeeds.
		if (!BaseTipDialog.isShowing(this) && tooltipStore.getShowCount(tipShownKey) == 0) {
			try {
				tooltip = new OneButtonTipDialog(this, getString(R.string.tooltip_nightclock_title), getString(R.string.tooltip_nightclock_text));
				tooltip.show();

				tooltipStore.incrementShowCount(tipShownKey);

			} catch (BaseTipDialog.TipException e) {
				e.printStackTrace();
			}
		}

		// Low-profile system bars are used for each night mode entry and cleared again in
		// exitNightMode.
		hideSystemUi();
	}

	protected void exitNightMode() {
		currentState = NightModeState.DEFAULT;

		// reset the system default, so the system keeps it's normal behavior
		// and won't keep the system from sleeping
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		rootLayout.setBackgroundResource(R.drawable.bg);
		// Cancelling and dropping the timer stops a later onFinish from changing views after the
		// mode has been left.
		if (sleepTimer != null) {
			sleepTimer.cancel();
			sleepTimer = null;
		}

		nightmodeButton.setVisibility(View.VISIBLE);
		infoButton.setVisibility(View.VISIBLE);
		nightmodeColorButton.setVisibility(View.INVISIBLE);

		int color;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			color = getColor(R.color.baseColorBlue);
		} else {
			color = getResources().getColor(R.color.baseColorBlue);
		}

		clockText.setTextColor(color);
		clockAmPmText.setTextColor(color);
		dateText.setTextColor(color);
		nextAlarmText.setTextColor(Color.WHITE);
		nightmodeInfoText.setVisibility(View.GONE);
		streamInfoText.setVisibility(View.GONE);
		settingsButton.setTextColor(Color.WHITE);

		Drawable drawable = null;
		if (Build.VERSION.SDK_INT >= 21) {
			drawable = getResources().getDrawable(getButtonBackgroundRes(), getTheme());
		} else {
			drawable = getResources().getDrawable(getButtonBackgroundRes());
		}
		// A fresh drawable is loaded and given the day color stroke, undoing the night color set
		// by applyNightColor.
		GradientDrawable gd = (GradientDrawable) ((StateListDrawable) drawable).getCurrent();
		gd.setStroke(2, color);
		settingsButton.setBackground(drawable);

		settingsButton.setVisibility(View.VISIBLE);
		settingsButton.setText(getString(R.string.mainActivity_button_settings));

		// MULTIPLY with white keeps the icon's own colors, which removes the night tint.
		alarmIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

		colorSliderWrapper.setVisibility(View.GONE);

		if (brightnessController != null) {
			brightnessController.restoreSystemBrightness();
		}

		// Leaving night mode always ends playback, detaches the player listener and clears
		// keep-playing, whether or not a stream was running.
		stopPlayback();
		if (getPlayerService() != null) {
			getPlayerService().removeListener(this);
		}

		setKeepPlaying(false);
        
        showSystemUi();
	}

	private int getButtonBackgroundRes() {
		return getResources().getConfiguration().orientation == 2 ? R.drawable.button_bg_rounded_corners : R.drawable.button_bg_round;
	}

	/**
	 * Shared by enterNightMode and the color slider, so a slider change takes effect at once. The
	 * settings button background is reloaded on each call because only the stroke of its current
	 * state is recolored.
	 */
	protected void applyNightColor(int color) {
		clockText.setTextColor(color);
		clockAmPmText.setTextColor(color);
		dateText.setTextColor(color);
		nextAlarmText.setTextColor(color);
		nightmodeInfoText.setTextColor(color);
		streamInfoText.setTextColor(color);

		settingsButton.setTextColor(color);

		Drawable drawable = null;
		if (Build.VERSION.SDK_INT >= 21) {
			drawable = getResources().getDrawable(getButtonBackgroundRes(), getTheme());
		} else {
			drawable = getResources().getDrawable(getButtonBackgroundRes());
		}
		GradientDrawable gd = (GradientDrawable) ((StateListDrawable) drawable).getCurrent();
		gd.setStroke(2, color);
		settingsButton.setBackground(drawable);

		alarmIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

		nightmodeColorButton.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
	}

    public void onScreenTapped(View view) {
        // In the normal clock a screen tap does nothing; while night mode is on,
        // dispatchTouchEvent already consumes finger-lifts, so this mainly serves other touch
        // paths.
        if (currentState != NightModeState.DEFAULT) {
            toggleNightMode();
        }
    }

	public void onCloseColorSliderButtonTouched(View v) {
    	colorSliderWrapper.setVisibility(View.GONE);
    }

	// ColorSlider OnColorChangeListener
	@Override
	public void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color) {
		Log.d(logTag, "onColorChangeListener");

		// Colors are applied and saved only once the slider is drawn, not while it sets itself up.
		if (!colorSlider.isFirstDraw()) {
			// color (including alpha) has been changed
			applyNightColor(colorSlider.getColor());

			Log.d(logTag, "brightness: " + (float) ((255.0 - alphaBarPosition) / 255.0));
			// Brightness falls as the alpha bar rises: alpha 0 gives 1.0, alpha 255 gives 0.0, and
			// alpha 128 gives about 0.50.
			brightnessController.setNightBrightness((float) ((255 - alphaBarPosition) / 255.0));

			// Both the color and the bar position are stored, so initViews can put the slider back
			// and enterNightMode can reapply the color.
			preferences.edit().putInt("nightClockColor", colorSlider.getColor()).putInt("nightClockColorBarPosition", colorBarPosition).commit();
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(logTag, "onActivityResult() intent data: " + data);
        selectingStream = false;

        // 92 is the request code used when the stream screen is opened from dispatchTouchEvent.
        if (requestCode == 92 && resultCode == Activity.RESULT_OK) {
            try {
                currentState = NightModeState.NIGHTMODE_ON_PLAYER_ON;

                currentStream = new JSONObject(data.getStringExtra("stream"));
                // The duration comes in minutes, with 60 as the default: 60 × 60,000 gives
                // 3,600,000 ms.
                sleepTimerMillis = data.getIntExtra(eu.telnovel.sunrisealarm.PlayerActivity.showSleepTimerDurationExtra, 60) * 60000;
                PlayerService.PlayerState playerState = (PlayerService.PlayerState) data.getSerializableExtra("playerState");

                // start playback only if the player isn't active already
                boolean startPlayback = playerState == PlayerService.PlayerState.STATE_ENDED
                        || playerState == PlayerService.PlayerState.STATE_IDLE
                        || playerState == PlayerService.PlayerState.STATE_STOPPED_BY_USER
                        || playerState == PlayerService.PlayerState.STATE_UNKNOWN
                        || playerState == null;

                startNightModeWithPlayer(startPlayback);

				if (getResources().getConfiguration().orientation == 1) {
					nightmodeInfoText.setText(getString(R.string.mainActivity_nightModeInfo_landscape) + "\n" + getString(R.string.mainActivity_nightModeInfo));
				} else {
					nightmodeInfoText.setText(getString(R.string.mainActivity_nightModeInfo));
				}

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(logTag, e.getMessage());
            }
        }
    }

	private void startNightModeWithPlayer(boolean startPlayback) {
		try {
			if (startPlayback) {
				// The volume is read as a double and narrowed to float; a missing "url", "volume"
				// or "title" key jumps to the catch, so no timer starts.
				startPlayback(currentStream, new String[]{currentStream.getString("url")}, (float) currentStream.getDouble("volume"));
			} else if (getPlayerService() != null) {
				// the stream screen left it playing; its errors must still end the countdown
				getPlayerService().addListener(this);
			}

			showPlayerNotification(R.drawable.ic_logo_notif, getString(R.string.instructions_general_5_title), "You are listening to " + currentStream.getString("title"));

			// While the timer runs, the sleep timer button is hidden and its place is taken by the
			// stream info text.
			settingsButton.setVisibility(View.INVISIBLE);
			streamInfoText.setVisibility(View.VISIBLE);

			startSleepTimer();
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(logTag, e.getMessage());
		}
	}

	protected void startSleepTimer() throws JSONException {
		// Cancelling the old timer keeps two countdowns from writing to streamInfoText at the same
		// time.
		if (sleepTimer != null) {
			sleepTimer.cancel();
		}

		// The countdown gets the total time, a 60,000 ms (one minute) step, the text view to
		// update and the stream title.
		sleepTimer = new SleepTimer(this, sleepTimerMillis, 60000, streamInfoText, currentStream.getString("title")) {
			public void onFinish() {
				stopPlayback();
				getPlayerService().removeListener(MainActivity.this);
				setKeepPlaying(false);

				settingsButton.setVisibility(View.VISIBLE);
				streamInfoText.setVisibility(View.INVISIBLE);

				// When the time runs out, the screen goes back to plain night mode with the sleep
				// timer button showing, so a new stream can be chosen.
				currentState = NightModeState.NIGHTMODE_ON;
			}
		};

		sleepTimer.start();
	}

	/**
	 * Reused by isViewTouched on every touch check, so no objects are allocated per event.
	 */
	Rect hitRect = new Rect();
	int[] location = new int[2];

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		Log.d(logTag, "dispatchTouchEvent");

		// In night mode every finger-lift is handled here and not passed on, except over the open
		// color slider or a showing tip; other actions such as ACTION_DOWN still reach the views.
		if (currentState != NightModeState.DEFAULT && event.getAction() == MotionEvent.ACTION_UP) {
			if (colorSliderWrapper.getVisibility() == View.VISIBLE &&
					isViewTouched(colorSliderWrapper, (int) event.getRawX(), (int) event.getRawY())) {
				// allow touch to be dispatched to the children
				super.dispatchTouchEvent(event);
				return false;
			}

			// all other views should not dispatch/forward the event
			if (BaseTipDialog.isShowing(this) && tooltip != null &&
					isViewTouched(tooltip.getView(), (int) event.getRawX(), (int) event.getRawY())) {

				// allow touch to be dispatched to the children
				super.dispatchTouchEvent(event);
				return false;
			}

			// Priority order: the color button opens the slider, then the visible sleep timer
			// button opens the stream screen, and any other spot toggles night mode.
			if (isViewTouched(nightmodeColorButton, (int) event.getRawX(), (int) event.getRawY())) {
				// color button touched
				colorSliderWrapper.setVisibility(View.VISIBLE);
			} else if (settingsButton.getVisibility() == View.VISIBLE &&
					!selectingStream &&
					isViewTouched(settingsButton, (int) event.getRawX(), (int) event.getRawY())) {
				// settingsButton touched
				stopPlayback();
				if (getPlayerService() != null) {
					getPlayerService().removeListener(this);
				}

				setKeepPlaying(false);

				selectingStream = true;

				Intent intent = new Intent(MainActivity.this, eu.telnovel.sunrisealarm.SelectMusicOverviewActivity.class);
				intent.putExtra(eu.telnovel.sunrisealarm.PlayerActivity.showSleepTimerSpinnerExtra, true);
				startActivityForResult(intent, 92);
			} else {
				toggleNightMode();
			}

			return false;
		}

		return super.dispatchTouchEvent(event);
	}

    private boolean isViewTouched(View view, int x, int y) {
        // The drawing rect is in the view's own coordinates, so it is shifted by the view's screen
        // position to compare it with the raw screen coordinates of the event.
        view.getDrawingRect(hitRect);
        view.getLocationOnScreen(location);
        hitRect.offset(location[0], location[1]);

        return hitRect.contains(x, y);
    }

	@Override
	public void onPlayerStateChanged(PlayerService.PlayerState playerState) {
		super.onPlayerStateChanged(playerState);

		// Guards against a state change arriving before initViews has assigned the view.
		if (streamInfoText == null) {
			return;
		}

		if (playerState == PlayerService.PlayerState.STATE_IDLE) {
			streamInfoText.setText(getString(R.string.player_state_idle));
		} else if (playerState == PlayerService.PlayerState.STATE_PREPARING) {
			streamInfoText.setText(getString(R.string.player_state_preparing));
		} else if (playerState == PlayerService.PlayerState.STATE_BUFFERING) {
			streamInfoText.setText(getString(R.string.player_state_buffering));
		} else if (playerState == PlayerService.PlayerState.STATE_STOPPED_BY_USER) {
			// A stop by the user detaches the activity and clears keep-playing, but the timer and
			// state are left unchanged.
			streamInfoText.setText(getString(R.string.player_state_stopped));
			getPlayerService().removeListener(this);
			setKeepPlaying(false);
		} else if (playerState == PlayerService.PlayerState.STATE_READY) {
			// Once the stream is ready, the placeholder status text is replaced by the countdown
			// text.
			if (sleepTimer != null) {
				streamInfoText.setText(sleepTimer.getDisplayText());
			}
		}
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

	@Override
	public void onPlayerError(PlayerService.PlayerError playerError) {
		// An error always drops back to plain night mode: the countdown is cancelled and dropped
		// so onFinish cannot run later.
		currentState = NightModeState.NIGHTMODE_ON;

		Log.d(logTag, "onPlayerError()");

		streamInfoText.setVisibility(View.GONE);

		if (sleepTimer != null) {
			sleepTimer.cancel();
			sleepTimer = null;
		}

		// The sleep timer button is shown again here only for orientation code 1.
		if (getResources().getConfiguration().orientation == 1) {
			settingsButton.setVisibility(View.VISIBLE);
			nightmodeInfoText.setText(getString(R.string.mainActivity_nightModeInfo_landscape) + "\n" + getString(R.string.mainActivity_nightModeInfo));
		} else {
			nightmodeInfoText.setText(getString(R.string.mainActivity_nightModeInfo));
		}

		showNotification(getString(R.string.mainActivity_sleeptimer_error_title), getString(R.string.mainActivity_sleeptimer_error_text));

		getPlayerService().removeListener(this);
		setKeepPlaying(false);
	}

	private void showNotification(String title, String message) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = null;
		try {
			// The notification opens the app-level MainActivity when that class exists, otherwise
			// this base class.
			Class mainActivityClass = Class.forName("com.dratara.app.MainActivity");
			intent = new Intent(MainActivity.this, mainActivityClass);
		} catch (ClassNotFoundException e) {
			// fall back to this MainActivity
			intent = new Intent(MainActivity.this, MainActivity.class);
		}

		// REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one on
		// top.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Request code 33 together with FLAG_CANCEL_CURRENT replaces any earlier pending intent
		// for the same target.
		PendingIntent pendingIntent = PendingIntent.getActivity(MainActivity.this, 33,
				intent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "InformationChannel")
				.setSmallIcon(R.drawable.ic_logo_notif)
				.setContentTitle(title)
				.setContentText(message)
				.setOngoing(false)
				.setAutoCancel(true);

		builder.setContentIntent(pendingIntent);

		// Id 18 is fixed, so a new error notification replaces the previous one, and
		// onSettingsBtnTouched cancels it by the same id.
		notificationManager.notify(18, builder.build());
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// change alpha of button depending on if user holds or let's go
		switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// A held button shows at 0.7 alpha and drops to 0.3 on release; on ACTION_CANCEL
				// it stays at 0.7.
				view.setAlpha(0.7f);
				break;
			}

			case MotionEvent.ACTION_UP: {
				// user has lifted their finger, press on button should occur
				view.setAlpha(0.3f);
			}
		}
		return false;
	}

	@Override
	public void onDestroy() {
		Log.d(logTag, "onDestroy()");
		// a recreated screen starts its own countdown from the saved time left
		if (sleepTimer != null) {
			sleepTimer.cancel();
		}
		super.onDestroy();
	}



	private void hideSystemUi() {
		// Low profile only dims the system bars; they stay visible and touchable.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}

	protected void showSystemUi() {
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	}
}
