/*
 * Shows a full-screen player for one stream, passed as JSON in the "stream" intent extra, and
 * returns the edited stream to the caller. The user can set its volume, mark it as a favourite and
 * pick a sleep timer. onCreate parses the stream in initViews and calls play. For entries with a
 * "downloadUrl", play first fetches the file into the app's files directory, asking the user first
 * when not on Wi-Fi. The download listener then hands over to the base-class play. The stream
 * object, the volume slider (0–100, sent to the player as 0–1) and the single running download
 * task are shared by all paths. saveAndFinish writes the chosen values back into the stream and
 * sets it as the activity result; onBackPressed leaves without a result.
 */
package eu.telnovel.sunrisealarm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dratara.base.player.GuiPlayerActivity;
import com.dratara.base.player.PlayerService;
import com.dratara.base.tools.ITunesSearch;
import com.liulishuo.okdownload.DownloadListener;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ConnectivityChecker;
import unnamed.ControlButton;
import unnamed.FavouritesStore;
import unnamed.PlayerControlBar;

public class PlayerActivity extends GuiPlayerActivity implements CompoundButton.OnCheckedChangeListener,
        SeekBar.OnSeekBarChangeListener, ITunesSearch.Callback {


    /**
     * Intent extra key: when true, the sleep timer label and spinner are shown, and the result
     * carries the chosen minutes under showSleepTimerDurationExtra together with the player state.
     */
    public static String showSleepTimerSpinnerExtra = "showSleepTimerSpinner";
    public static String showSleepTimerDurationExtra = "showSleepTimerSpinnerDuration";
    /**
     * Preferences key for the last used volume as a 0–1 float; written on back and on save, read
     * when the stream has no "volume".
     */
    private static String defaultVolumeKey = "streamDetailDefaultVolume";
    /**
     * Parsed from the "stream" extra in initViews; the code reads "title", "url", "volume",
     * "downloadUrl", "bytes" and "id", and saveAndFinish changes it before returning it.
     */
    private JSONObject stream;
    private TextView titleView;
    private SeekBar volumeBar;
    /**
     * Audio stream that every setVolume call targets; initViews sets it to the alarm stream.
     */
    private int streamType;
    private ToggleButton favoriteToggle;
    /**
     * Kept so the next favourite toggle can cancel a toast that is still showing instead of
     * queueing another.
     */
    private Toast toast;

    // Error handling
    private Button errorButton;

    /**
     * Registered for call-state changes in initViews and unregistered with LISTEN_NONE in
     * onDestroy.
     */
    private TelephonyManager telephonyManager;
    private String logTag = "StreamDetailActivity";

    /**
     * Only one download runs at a time; a new start and onDestroy both call cancel() on the previous
     * task first.
     */
    private DownloadTask downloadTask;
    /**
     * Running byte total, reset in taskStart and increased by each fetchProgress increment; used
     * only for the progress text.
     */
    private long downloadedBytes;
    private PlayerControlBar playerControls;
    private ConnectivityChecker connectivity;

    private TextView sleepTimerLabel;
    private Spinner sleepTimerSpinner;

    // stops playback while the phone rings or a call is active
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Only a player that is preparing, buffering or ready is stopped, so an idle
                    // or already stopped player shows no error; playback is not resumed when the
                    // call ends.
                    if (getPlayerState() == PlayerService.PlayerState.STATE_PREPARING || getPlayerState() == PlayerService
                            .PlayerState.STATE_BUFFERING || getPlayerState() == PlayerService
                            .PlayerState.STATE_READY) {
                        stopPlayback();
                        showError(getString(R.string.stream_stopped_due_to_phone_call));
                    }
                default:
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(logTag, "onCreate bundle: " + savedInstanceState);

        // Window features must be requested before any content is set, so these calls come before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_stream_detail);

        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");

        try {
            initViews();
            // On a fresh start the slider comes from the stream's "volume" (0.35 gives 35) or from
            // the saved default (0.5 gives 50), and playback starts; after recreation only the
            // saved slider position is restored and play is not called again.
            if (savedInstanceState == null) {
                try {
                    volumeBar.setProgress((int) Math.round(stream.getDouble("volume") * 100));
                } catch (JSONException e) {
                    float defaultVolume = preferences.getFloat(defaultVolumeKey, 0.5f);
                    volumeBar.setProgress(Math.round(100 * defaultVolume));
                }
                // The listener is attached only after setProgress, so the initial position does
                // not trigger a setVolume call before anything plays.
                volumeBar.setOnSeekBarChangeListener(this);

                // A missing "url" ends up in the outer catch, which logs it, and nothing plays.
                play(stream, new String[]{stream.getString("url")}, volumeBar.getProgress() / 100f);
            } else {
                volumeBar.setProgress(savedInstanceState.getInt("sbVolume"));
                volumeBar.setOnSeekBarChangeListener(this);
            }
        } catch (JSONException ex) {
            Log.e(logTag, ex.getMessage());
            ex.printStackTrace();
        }

    }

    @Override
    public void play(JSONObject si, String[] urls, float vol) {
        // For a download stream the first url is replaced by the local file in the files directory
        // named after "url". If that file is not complete, the stream is downloaded directly on
        // Wi-Fi or after a confirm dialog otherwise. In all other cases the base-class play runs.
        Log.d(logTag, "urls: " + urls[0]);
        if (hasDownloadUrl()) {
            try {
                urls[0] = new File(getApplicationContext().getFilesDir(), si.getString("url"))
                        .getAbsolutePath();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (hasDownloadUrl() && !isDownloaded()) {
            String url = urls[0].replace("dl://", "");
            Log.d(logTag, "urls:" + url);
            try {
                // Size in decimal megabytes: a "bytes" value of 4033097 gives 4.033097, shown as
                // "4.03".
                final float totalMegaBytes = si.getLong("bytes") / 1000000.0f;

                if (connectivity.isOnWifi()) {
                    startDownload(si, urls, vol, totalMegaBytes);
                } else {
                    showDownloadConfirm(totalMegaBytes, si, urls, vol);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            // Skips playback once the activity is finishing, as when the user has already left.
            if (!isFinishing()) {
                super.play(si, urls, vol, true); //continue with play
            }
        }

    }

    /**
     * Yes starts the download; No dismisses the dialog and leaves through onBackPressed, which
     * stops playback and stores the volume. The size is shown with at most two fraction digits.
     */
    private void showDownloadConfirm(final float totalMegaBytes, final JSONObject si, final
    String[] urls, final float vol) throws JSONException {
        DecimalFormat formatter = new DecimalFormat();
        formatter.setMaximumFractionDigits(2);

        new MaterialDialog.Builder(this).title(getString(R.string.download_complete_track) +
                " \"" + si.getString("title") + "\"")
                .content(getString(R.string.download_complete_confirm) + " " + formatter.format
                        (totalMegaBytes) + " MB. " + getString(R.string.download_complete_confirm_2))
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction action) {
                        startDownload(si, urls, vol, totalMegaBytes);
                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction action) {
                        dialog.dismiss();
                        onBackPressed();
                    }

                })
                .show();
    }

    /**
     * Shown by the download listener when a download ends with an error; Yes retries with the same
     * arguments and No leaves the screen like the confirm dialog does.
     */
    private void showDownloadRetry(final float totalMegaBytes, final JSONObject si, final
    String[] urls, final float vol) {
        DecimalFormat formatter = new DecimalFormat();
        formatter.setMaximumFractionDigits(2);

        new MaterialDialog.Builder(this).title(R.string.download_error)
                .content(R.string.download_error_retry_confirm)
                .positiveText(R.string.yes)
                .negativeText(R.string.download_error_no)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction action) {
                        startDownload(si, urls, vol, totalMegaBytes);
                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction action) {
                        dialog.dismiss();
                        onBackPressed();
                    }

                })
                .show();
    }

    /**
     * Only checks that the key is present; its value is not looked at here.
     */
    private boolean hasDownloadUrl() {
        return stream.has("downloadUrl");
    }

    /**
     * A file counts as downloaded only if it exists and its length equals "bytes" exactly, so a
     * partial file from a cancelled download is fetched again; a missing key gives false.
     */
    private boolean isDownloaded() {
        try {
            File destFile = new File(getApplicationContext().getFilesDir(), stream.getString
                    ("url"));

            Log.d(logTag, "urls: file exists: " + destFile.exists());
            Log.d(logTag, "urls: file size: " + destFile.length() + " should be: " + stream
                    .getLong("bytes"));
            if (destFile.exists() && destFile.length() == stream
                    .getLong("bytes")) {
                return true;
            } else {
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void startDownload(final JSONObject si, final String[] urls, final float vol, final
    float totalMegaBytes) {
        Log.d(logTag, "urls: download to: " + getApplicationContext().getFilesDir()
                .getAbsolutePath());
        // Locks the orientation while downloading: a rotation would recreate the activity, and
        // onDestroy cancels the task. taskEnd unlocks it on success and on error, but not on
        // cancel.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        try {
            // Cancels any earlier task so that only one download writes to the files directory at
            // a time.
            if (downloadTask != null) {
                downloadTask.cancel();
            }
            // The target file name is the stream's "url", the same name that play and isDownloaded
            // use. Progress callbacks come at most every 30 ms, and an already completed task is
            // downloaded again rather than skipped.
            downloadTask = new DownloadTask.Builder(si.getString("downloadUrl"),
                    getApplicationContext().getFilesDir())
                    .setFilename(si.getString("url"))
                    .setMinIntervalMillisCallbackProcess(30)
                    .setPassIfAlreadyCompleted(false)
                    .build();

            DownloadTask.enqueue(new DownloadTask[]{downloadTask}, new DownloadListener() {
                @Override
                public void taskStart(DownloadTask task) {
                    downloadedBytes = 0;
                }

                @Override
                public void fetchProgress(DownloadTask task, int blockIndex, long increaseBytes) {
                    // Sums the increments across blocks: after 2,500,000 bytes of a 4.03 MB file
                    // the text reads "2.5 MB / 4.03 MB".
                    downloadedBytes += increaseBytes;
                    Log.d(logTag, "urls: progress: " + downloadedBytes);
                    float currentMB = downloadedBytes / 1000000.0f;
                    DecimalFormat formatter = new DecimalFormat();
                    formatter.setMaximumFractionDigits(2);
                    infoText.setText("Downloading Progress: " + formatter.format(currentMB) + " MB / " +
                            formatter.format(totalMegaBytes) + " MB");
                }

                @Override
                public void fetchEnd(DownloadTask task, int blockIndex, long contentLength) {

                }

                @Override
                public void fetchStart(DownloadTask task, int blockIndex, long contentLength) {

                }

                @Override
                public void taskEnd(DownloadTask task, EndCause cause, Exception e) {
                    // A canceled download (the screen closed or a new download began) ends with
                    // no exception, but its file is partial.
                    if (cause == EndCause.CANCELED) {
                        return;
                    }
                    // Calls the base-class play directly, bypassing this class's override, so the
                    // download check is not repeated; urls[0] already holds the local file path.
                    if (e == null) {
                        Log.d(logTag, "urls: download complete, downloaded bytes: " +
                                downloadedBytes);
                        PlayerActivity.super.play(si, urls, vol);
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    } else {
                        Log.d(logTag, "urls: download error: " + e.getMessage());
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        showDownloadRetry(totalMegaBytes, si, urls, vol);
                    }


                }

                @Override
                public void connectEnd(DownloadTask task, int blockIndex, int responseCode, Map<String, List<String>> responseHeaders) {

                }

                @Override
                public void connectStart(DownloadTask task, int blockIndex, Map<String, List<String>> requestHeaders) {

                }

                @Override
                public void connectTrialStart(DownloadTask task, Map<String, List<String>> requestHeaders) {

                }

                @Override
                public void connectTrialEnd(DownloadTask task, int responseCode, Map<String, List<String>> responseHeaders) {

                }

                @Override
                public void downloadFromBeginning(DownloadTask task, BreakpointInfo info, ResumeFailedCause cause) {

                }

                @Override
                public void downloadFromBreakpoint(DownloadTask task, BreakpointInfo info) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Read back in onCreate when the activity is recreated.
        savedInstanceState.putInt("sbVolume", volumeBar.getProgress());

        super.onSaveInstanceState(savedInstanceState);
    }


    @Override
    public void onDestroy() {
        // Removed first so that no volume change reaches the player while the screen is torn down.
        volumeBar.setOnSeekBarChangeListener(null);

        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener,
                    PhoneStateListener.LISTEN_NONE);
        }

        // A cancelled task ends with EndCause.CANCELED, which taskEnd ignores, so no dialog or
        // playback follows.
        if (downloadTask != null) {
            downloadTask.cancel();
        }
        super.onDestroy();

    }

    /**
     * Builds the back and save controls, parses the stream, and sets up the favourite toggle,
     * error button and call listener. It then starts the track-info search for remote streams and,
     * when requested, the sleep timer controls. A parse error of the extra is only logged.
     */
    private void initViews() throws JSONException {
        Drawable d;

        ControlButton back;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            d = getDrawable(R.drawable.ic_arrow_back_72dp);
        } else {
            d = getResources().getDrawable(R.drawable.ic_arrow_back_72dp);
        }
        back = new ControlButton(getString(R.string.stop), d, new ControlButton.Listener() {
            @Override
            public void onClick() {
                onBackPressed();
            }
        });

        ControlButton save;


        save = new ControlButton(getString(R.string.save), new ControlButton.Listener() {
            @Override
            public void onClick() {
                saveAndFinish();
            }
        });


        connectivity = new ConnectivityChecker(this);
        playerControls = new PlayerControlBar(findViewById(R.id.playerControlWrapper), "", back, save);

        titleView = (TextView) findViewById(R.id.textView);
        volumeBar = (SeekBar) findViewById(R.id.sb_volume);
        try {
            Log.d(logTag, "intent extra: " + getIntent().getStringExtra("stream"));
            stream = new JSONObject(getIntent().getStringExtra("stream"));
            titleView.setText(stream.getString("title"));
        } catch (JSONException ex) {
            Log.e(logTag, ex.getMessage());
            ex.printStackTrace();
        }

        streamType = AudioManager.STREAM_ALARM;

        // is favorite already?
        favoriteToggle = (ToggleButton) findViewById(R.id.tb_favorite);

        // Only streams whose url starts with "http" can be favourites; for others the toggle is
        // made invisible, which keeps its space in the layout.
        if (stream.getString("url").startsWith("http")) {
            favoriteToggle.setChecked(FavouritesStore.isFavourite(preferences, stream));
            favoriteToggle.setOnCheckedChangeListener(this);
        } else {
            favoriteToggle.setVisibility(View.INVISIBLE);
        }

        // Error handling
        errorButton = (Button) findViewById(R.id.error_button);
        errorButton.setVisibility(View.GONE);

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // A non-empty title read from the media's metadata replaces the title from the JSON.
        if (getMusicTitle().length() > 0) {
            titleView.setText(getMusicTitle());
        }
        infoMessage = getArtist();

        // Local files in the app's files directory and download streams skip the online track-info
        // search.
        if (stream.getString("url").startsWith(getApplicationContext().getFilesDir()
                .getAbsolutePath()) || hasDownloadUrl()) {

        } else {
            searchTrackInfo();
        }

        sleepTimerLabel = (TextView) findViewById(R.id.sleepTimerLabel);
        sleepTimerSpinner = (Spinner) findViewById(R.id.sleepTimerSpinner);
        if (getIntent().getBooleanExtra(showSleepTimerSpinnerExtra, false)) {
            sleepTimerLabel.setVisibility(View.VISIBLE);

            //init with 60 min:
            sleepTimerSpinner.setSelection(5);

            sleepTimerSpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels a running search and cover load so they cannot overwrite the error state. It then
     * replaces the info text and cover with a button that shows the message. Tapping the button
     * calls play again with the current slider volume and restores the info and cover views.
     */
    private void showError(String errorMsg) {
        if (iTunesSearch != null) {
            iTunesSearch.cancel();
        }
        ImageLoader.getInstance().cancelDisplayTask(coverImage);
        errorButton.setText(errorMsg);
        errorButton.setVisibility(View.VISIBLE);
        infoText.setVisibility(View.GONE);
        coverImage.setVisibility(View.GONE);

        errorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    play(stream, new String[]{stream.getString("url")}, volumeBar.getProgress() /
                            100f);
                    errorButton.setVisibility(View.GONE);
                    infoText.setVisibility(View.VISIBLE);
                    coverImage.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(logTag, e.getMessage());
                }
            }
        });
    }


    /**
     * Stops playback, keeps the slider value as the new default, and finishes without calling
     * setResult, so the caller gets a cancelled result. commit writes the preference synchronously
     * before finish.
     */
    @Override
    public void onBackPressed() {
        stopPlayback();

        preferences.edit().putFloat(defaultVolumeKey, volumeBar.getProgress() / 100f).commit();

        finish();

        overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Log.d(logTag, "onProgressChanged");
        // Maps 0–100 to 0–1, so 42 becomes 0.42, on the alarm stream.
        setVolume(seekBar.getProgress() / 100f, streamType);
    }

    /**
     * If the file still has to be downloaded, the confirm dialog is shown instead of finishing;
     * after the download, playback starts and save must be pressed again. Otherwise the volume is
     * stored in the stream. For a download stream "url" becomes the absolute local path and
     * "downloadUrl" is removed, so the returned stream is a plain local file.
     */
    public void saveAndFinish() {
        //save extras as activity result and finish
        if (hasDownloadUrl() && !isDownloaded()) {

            try {
                final float totalMegaBytes = stream.getLong("bytes") / 1000000.0f;
                showDownloadConfirm(totalMegaBytes, stream, new String[]{new File(getApplicationContext()
                        .getFilesDir(), stream.getString("url")).getAbsolutePath()}, volumeBar.getProgress() / 100f);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                Intent intent = new Intent();
                // Stored as a double in the JSON: a slider value of 42 gives 0.42.
                stream.put("volume", volumeBar.getProgress() / 100d);
                if (hasDownloadUrl()) {
                    File f = new File(getApplicationContext().getFilesDir(), stream.getString
                            ("url"));
                    stream.put("url", f.getAbsolutePath());
                    stream.remove("downloadUrl");
                }
                intent.putExtra("stream", stream.toString());
                if (getIntent().getBooleanExtra(showSleepTimerSpinnerExtra, false)) {
                    // first six entries are 10 to 60 minutes, then 90 minutes, then whole hours from 120 minutes on
                    int sleepMinutes = (sleepTimerSpinner.getSelectedItemPosition() + 1) * 10;
                    if (sleepTimerSpinner.getSelectedItemPosition() == 6) {
                        sleepMinutes = 90;
                    } else if (sleepTimerSpinner.getSelectedItemPosition() > 6) {
                        sleepMinutes = ((sleepTimerSpinner.getSelectedItemPosition() - 7) * 60) +
                                120;
                    }

                    intent.putExtra(showSleepTimerDurationExtra, sleepMinutes);

                    // With the sleep timer, playback is left running and its state goes to the
                    // caller; without it, playback stops before the screen closes.
                    intent.putExtra("playerState", getPlayerState());

                } else {
                    stopPlayback();
                }

                preferences.edit().putFloat(defaultVolumeKey, volumeBar.getProgress() / 100f).commit();

                setResult(RESULT_OK, intent);
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(logTag, e.getMessage());
            }
        }
    }

    @Override
    public void onPlayerError(PlayerService.PlayerError error) {
        Log.d(logTag, "onPlayerError " + error);

        // Also stored as infoMessage, so the error text is kept as the current info message and
        // not only shown.
        infoMessage = getString(R.string.playerError);
        infoText.setText(getString(R.string.playerError));
    }

    @Override
    public void onPlayerEvent(String event) {
        // Applies the slider volume again after every player event.
        setVolume(volumeBar.getProgress() / 100f, streamType);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    /**
     * Checking stores the whole stream as a favourite; unchecking removes it by its integer "id".
     * If "id" is missing, the error is logged and no new toast is shown, although the previous one
     * was already cancelled.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        try {
            if (toast != null) {
                toast.cancel();
            }

            if (isChecked) {
                FavouritesStore.addFavourite(preferences, stream);
                toast = Toast.makeText(this, getString(R.string.added_to_favorites), Toast
                        .LENGTH_SHORT);
            } else {
                FavouritesStore.removeFavourite(preferences, stream.getInt("id"));
                toast = Toast.makeText(this, getString(R.string.removed_from_favorites), Toast
                        .LENGTH_SHORT);
            }

            toast.show();

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(logTag, e.getMessage());
        }
    }

    /**
     * Cancels any earlier search and cover load, then searches for "artist - title" when both
     * metadata values are non-empty, and for the stream's JSON title otherwise. Results come back
     * through onSearchResult.
     */
    @Override
    public void searchTrackInfo() {
        infoText.startAnimation(loadingAnimation);
        coverImage.startAnimation(loadingAnimation);
        try {
            if (iTunesSearch != null) {
                iTunesSearch.cancel();
            }
            ImageLoader.getInstance().cancelDisplayTask(coverImage);

            iTunesSearch = new ITunesSearch(this, this);

            if (getArtist().length() > 0 && getMusicTitle().length() > 0) {
                iTunesSearch.search(getArtist() + " - " + getMusicTitle());
            } else {
                iTunesSearch.search(stream.getString("title"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSearchResult(String msg, String image30, String pageUrl) {
        super.onSearchResult(msg, image30, pageUrl);
        // Keeps the result text as infoMessage after the base class has handled it.
        infoMessage = msg;
    }

    /**
     * Opens a new retriever on the stream's url on each call. It returns the metadata title, or an
     * empty string when the title is null or empty or the source cannot be read.
     */
    private String getMusicTitle() {
        try {
            MediaMetadataRetriever metaRetriever = createMetadataRetriever();
            String ret = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            metaRetriever.release();
            Log.d(logTag, "getmusictitle: " + ret);
            if (ret != null && ret.length() > 0) {
                return ret;
            }
        } catch (JSONException e) {
            Log.e(logTag, e.getMessage());
            e.printStackTrace();
        } catch (IllegalArgumentException | IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * An empty artist string is returned as it is; only a null value or a failure gives "Artist
     * unknown".
     */
    private String getArtist() {
        try {
            MediaMetadataRetriever metaRetriever = createMetadataRetriever();
            String ret = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metaRetriever.release();
            Log.d(logTag, "getartist: " + ret);
            if (ret != null) {
                return ret;
            }
        } catch (JSONException e) {
            Log.e(logTag, e.getMessage());
            e.printStackTrace();
        } catch (IllegalArgumentException | IOException e) {
            e.printStackTrace();
        }
        return "Artist unknown";
    }

    private MediaMetadataRetriever createMetadataRetriever() throws JSONException {
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        // The stream's "url" is parsed as a Uri on every call, so the retriever reads whatever
        // source that value names.
        metaRetriever.setDataSource(this, Uri.parse(stream.getString("url")));
        return metaRetriever;
    }

    @Override
    public void onPlayerStateChanged(PlayerService.PlayerState playerState) {
        // Local and download streams show a fixed credit line whose tap opens the music source's
        // web page in a browser; all other streams get the base-class handling.
        try {
            if (stream.getString("url").startsWith(getApplicationContext().getFilesDir()
                    .getAbsolutePath()) || hasDownloadUrl()) {
                infoText.setText("Music: www.bensound.com");
                infoText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://www.bensound.com"));
                        startActivity(browserIntent);
                    }
                });

            } else {
                super.onPlayerStateChanged(playerState);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(logTag, e.getMessage());
        }
    }
}
