/*
 * Builds the screen for creating or editing one alarm and turns the form into a JSON alarm object.
 * When the intent carries an "alarm" JSON string, initViews fills the widgets from it through
 * loadAlarm; otherwise the form starts with defaults. The save button runs validateAlarm, then
 * buildAlarmJson, then hands the object to AlarmScheduler either as an update at "alarmpos" or as
 * a new alarm. The chosen sound lives in streamJson, which the music picker (request 2) and the
 * player screen (request 5) replace through onActivityResult. The same buildAlarmJson output is
 * written to the saved-instance bundle so that a recreated activity reloads the form.
 */
package eu.telnovel.sunrisealarm;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ControlButton;
import unnamed.PlayerControlBar;
import unnamed.AlarmScheduler;
import unnamed.AppDialog;
import unnamed.BaseActivity;

public class AddAlarmActivity extends BaseActivity {

    private static String logTag = "AddAlarmActivity";
    private static String tipBackupMusicKey = "tip_backup_music";

    private PlayerControlBar actionBar;

    private EditText nameEdit;
    private TimePicker timePicker;
    private SwitchCompat repeatSwitch;
    private TextView repeatDaysLabel;
    private LinearLayout weekdaysLayout;

    private TextView streamTitleView;
    private TextView streamVolumeLabel;
    private TextView backupSoundLabel;

    private NumberPicker snoozePicker;
    private TextView volumeIncreaseLabel;
    private NumberPicker increaseVolumeTimePicker;
    private SwitchCompat increaseVolumeSwitch;
    private SwitchCompat vibrationSwitch;
    private SwitchCompat speakerOnlySwitch;
    private SwitchCompat autoStopSwitch;
    private NumberPicker autoStopPicker;
    private NumberPicker sunrisePicker;

    private ToggleButton immediatelyButton;
    private ToggleButton afterSunriseButton;
    private ToggleButton neverButton;

    private ScrollView scrollView;
    /**
     * Set after the external-speaker dialog has been shown once, so it appears at most once per
     * activity instance; it is not written to the saved bundle.
     */
    private boolean speakerWarningShown = false;

    /**
     * Sound chosen for the alarm, or null until one is picked or loaded; validateAlarm rejects a
     * null value.
     */
    private JSONObject streamJson;
    /**
     * Rebuilt by each validateAlarm call and read by showErrors, so validation must run before the
     * errors are shown.
     */
    private List<String> errorMessages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_alarm);

        // Copying the saved form back into the intent makes initViews take the edit path, so
        // loadAlarm refills every widget after recreation and the title and save text follow that
        // path too.
        if(savedInstanceState != null){
            getIntent().putExtra("alarm", savedInstanceState.getString("alarm"));
        }

        try {
            initViews();

            // Runs after initViews because it walks views that initViews has set up; if initViews
            // throws, this step is skipped.
            this.fixEditTextAccessibility();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(logTag, e.getMessage());
        }

    }

    /**
     * On API 21 to 23, text set on an EditText through accessibility is cut
     * to the length of the field's length filter.
     */
    private void fixEditTextAccessibility(){
        // Nothing is changed outside API levels 21 to 23.
        if(Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT <= 23){
            ViewGroup container = (ViewGroup) this.findViewById(R.id.linearLayout);
            // Only EditTexts that the container reports as touchable at this moment get the
            // delegate.
            for (View view : container.getTouchables()) {
                if (view instanceof EditText){
                    final EditText editText = (EditText) view;
                    editText.setAccessibilityDelegate(new View.AccessibilityDelegate(){
                        public boolean performAccessibilityAction (View host, int action, Bundle args){

                            int max = 0;

                            if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                                // If several length filters are present, the last one's maximum
                                // wins.
                                InputFilter[] filters = editText.getFilters();

                                for (int j = 0; j < filters.length; j++) {
                                    if(filters[j] instanceof InputFilter.LengthFilter) {
                                        max = ((InputFilter.LengthFilter) filters[j]).getMax();
                                    }
                                }

                                // Each CharSequence argument is cut to the filter maximum before
                                // being set, so a 40-character string on a field limited to 30
                                // keeps its first 30 characters.
                                for (String key : args.keySet())
                                {
                                    if((args.get(key) instanceof CharSequence) && args.get(key) != null)
                                    {
                                        CharSequence value = (CharSequence) args.get(key);
                                        args.putCharSequence(key, value.subSequence(0, Math.min(max, value.length())));
                                        editText.setText(args.getCharSequence(key));
                                    }
                                }
                            }
                            // Only ACTION_SET_TEXT is handled here; other actions go to the default delegate.
                            return action == AccessibilityNodeInfo.ACTION_SET_TEXT || super.performAccessibilityAction(host, action, args);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The current form, not the alarm the screen was opened with, is saved, so unsaved edits
        // survive recreation.
        try {
            outState.putString("alarm",this.buildAlarmJson().toString());

        } catch (JSONException e) {
            Log.e(logTag, e.getMessage());
            e.printStackTrace();
        }

        super.onSaveInstanceState(outState);
    }

    private void initViews() throws JSONException {
        // Keeps the keyboard from opening on entry even though the name field is the first input.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        scrollView = (ScrollView) findViewById(R.id.scrollView);

        nameEdit = (EditText) findViewById(R.id.nameEdit);
        nameEdit.clearFocus();
        // On the Done action the keyboard is hidden and focus is dropped; other actions return
        // false and keep their default handling.
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) nameEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                    // Turning focusability off clears the current focus; turning
                    // focusable-in-touch-mode back on lets the next tap focus the field again.
                    nameEdit.setFocusable(false);
                    nameEdit.setFocusableInTouchMode(true);
                    return true;
                }
                return false;
            }
        });

        timePicker = (TimePicker) findViewById(R.id.timePicker);
        // Follows the device's 12- or 24-hour setting; the stored time is always 24-hour, as
        // formatTime shows.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(this));

        repeatSwitch = (SwitchCompat) findViewById(R.id.repeatButton);
        repeatSwitch.setChecked(false);

        repeatDaysLabel = (TextView) findViewById(R.id.weekdaysLabel);

        weekdaysLayout = (LinearLayout) findViewById(R.id.weekdaysLayout);

        // Children 0 to 6 of weekdaysLayout must be ToggleButtons, labelled from string resources
        // "weekday1" to "weekday7" looked up by name.
        for(int i = 0; i < 7; i++) {
            ToggleButton button = (ToggleButton) weekdaysLayout.getChildAt(i);

            int resId = getResources().getIdentifier("weekday"+(i+1), "string", getPackageName());
            String str = getResources().getString(resId);

            button.setText(str);
            button.setTextOff(str);
            button.setTextOn(str);
            // All seven days start checked and hidden, so a non-repeating alarm passes the weekday
            // check in validateAlarm.
            button.setChecked(true);
        }

        repeatDaysLabel.setVisibility(View.GONE);
        weekdaysLayout.setVisibility(View.GONE);

        streamTitleView = (TextView) findViewById(R.id.streamTitle);

        backupSoundLabel = (TextView) findViewById(R.id.backupSoundLabel);

        streamVolumeLabel = (TextView) findViewById(R.id.streamVolumeLabel);
        streamVolumeLabel.setVisibility(View.GONE);

        snoozePicker = (NumberPicker) findViewById(R.id.snoozePicker);
        snoozePicker.setMinValue(0);
        snoozePicker.setMaxValue(15);
        // NumberPicker needs at least 16 displayed values here for indexes 0 to 15;
        // getSnoozeMinutes turns the index into minutes.
        snoozePicker.setDisplayedValues(getResources().getStringArray(R.array.add_alarm_snooze_times));

        increaseVolumeSwitch = (SwitchCompat) findViewById(R.id.increaseVolumeButton);

        volumeIncreaseLabel = (TextView) findViewById(R.id.volumeIncreaseLabel);
        increaseVolumeTimePicker = (NumberPicker) findViewById(R.id.increaseVolumeTimePicker);

        // Attached before loadAlarm, so loading a checked value can already show the duration
        // picker; loadAlarm still calls updateVolumeLabels itself.
        increaseVolumeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                updateVolumeLabels(isChecked);
            }
        });

        increaseVolumeTimePicker.setMinValue(0);
        increaseVolumeTimePicker.setMaxValue(5);
        // Needs at least six entries for indexes 0 to 5, read as seconds by getIncreaseVolumeTime.
        increaseVolumeTimePicker.setDisplayedValues(getResources().getStringArray(R.array.add_alarm_increase_times));

        vibrationSwitch = (SwitchCompat) findViewById(R.id.vibrationButton);

        speakerOnlySwitch = (SwitchCompat) findViewById(R.id.speakerConnectionButton);

        autoStopSwitch = (SwitchCompat) findViewById(R.id.autoStopButton);

        autoStopPicker = (NumberPicker) findViewById(R.id.autoStopPicker);
        autoStopPicker.setMinValue(0);
        autoStopPicker.setMaxValue(5);
        autoStopPicker.setDisplayedValues(getResources().getStringArray(R.array.add_alarm_auto_stops));
        // Hidden until autoStopSwitch is turned on; its listener shows it again.
        autoStopPicker.setVisibility(View.GONE);

        sunrisePicker = (NumberPicker) findViewById(R.id.sunrisePicker);
        sunrisePicker.setMinValue(0);
        sunrisePicker.setMaxValue(13);
        // Needs at least fourteen entries for indexes 0 to 13, read as minutes by
        // getSunriseMinutes.
        sunrisePicker.setDisplayedValues(getResources().getStringArray(R.array.duration_values));

        immediatelyButton = (ToggleButton) findViewById(R.id.immediatelyBtn);
        String str = this.getString(R.string.immediately_sunrise_disabled);
        immediatelyButton.setText(str);
        immediatelyButton.setTextOff(str);
        immediatelyButton.setTextOn(str);
        // Starts checked so a new alarm plays music immediately; onToggleClick keeps exactly one
        // of the three choices checked after each click.
        immediatelyButton.setChecked(true);
        immediatelyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onToggleClick(v);
            }
        });

        afterSunriseButton = (ToggleButton) findViewById(R.id.afterSunriseBtn);
        str = this.getString(R.string.after_sunrise);
        afterSunriseButton.setText(str);
        afterSunriseButton.setTextOff(str);
        afterSunriseButton.setTextOn(str);
        afterSunriseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onToggleClick(v);
            }
        });

        neverButton = (ToggleButton) findViewById(R.id.neverBtn);
        str = this.getString(R.string.never);
        neverButton.setText(str);
        neverButton.setTextOff(str);
        neverButton.setTextOn(str);
        neverButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onToggleClick(v);
            }
        });

        ControlButton cancelBtn = new ControlButton(getString(R.string.cancel), new ControlButton.Listener() {
            @Override
            public void onClick() {
                AddAlarmActivity.this.finish();
                AddAlarmActivity.this.overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
            }
        });
        // The button reads "save" when an alarm JSON is present and "add" otherwise.
        String saveText = getString(getIntent().getStringExtra("alarm") != null ? R.string.save : R.string.add);
        ControlButton saveBtn = new ControlButton(saveText, new ControlButton.Listener() {
            @Override
            public void onClick() {
                try {
                    AddAlarmActivity.this.saveOrShowErrors();
                    AddAlarmActivity.this.overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(logTag, e.getMessage());
                }
            }
        });

        String title = getString(R.string.add_alarm_title);
        // loadAlarm runs before the repeat, auto-stop and speaker listeners below are attached, so
        // setting those switches while loading neither resets the weekdays, scrolls, nor shows the
        // speaker dialog.
        if (getIntent().getStringExtra("alarm") != null) {
            title = getString(R.string.edit_alarm_title);
            this.loadAlarm();
        }

        actionBar = new PlayerControlBar(findViewById(R.id.actionBar), title, cancelBtn, saveBtn);

        // Attached after loadAlarm so the loaded weekdays are not overwritten.
        repeatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                repeatDaysLabel.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                weekdaysLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);

                // reset the weekday labels; all days are unchecked when repeat is turned on
                for(int i = 0; i < 7; i++) {
                    ToggleButton button = (ToggleButton) weekdaysLayout.getChildAt(i);

                    int resId = getResources().getIdentifier("weekday"+(i+1), "string", getPackageName());
                    String str = getResources().getString(resId);

                    button.setText(str);
                    button.setTextOff(str);
                    button.setTextOn(str);
                    // Turning repeat on clears every day so the user picks them; turning it off
                    // checks all seven again so validation passes.
                    button.setChecked(!isChecked);
                }
            }
        });

        autoStopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                autoStopPicker.setVisibility(isChecked ? View.VISIBLE : View.GONE);

                if(!isChecked) return;

                // Posting waits for the layout pass after the picker becomes visible, so getBottom
                // returns its new position.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.smoothScrollTo(0, autoStopPicker.getBottom());
                    }
                });
            }
        });

        speakerOnlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Shown only once a sound is chosen, on either direction of the switch.
                if(!AddAlarmActivity.this.speakerWarningShown && AddAlarmActivity.this.streamJson != null){
                    new AppDialog.DialogBuilder(AddAlarmActivity.this)
                        .setTitle(R.string.external_speaker_warning_title)
                        .setMessage(R.string.external_speaker_warning_text)
                        .setPositiveButton(R.string.ok)
                        .show();

                    AddAlarmActivity.this.speakerWarningShown = true;
                }

            }
        });
    }

    private void loadAlarm() throws JSONException {
        // Required keys such as "name", "time", "weekdays", "snoozetime" and "autostop" are read
        // with getters that throw JSONException, which leaves initViews early.
        JSONObject alarm = new JSONObject(getIntent().getStringExtra("alarm"));

        nameEdit.setText(alarm.getString("name"));
        String[] timeParts = alarm.getString("time").split(":");

        // getHour and setHour exist from API 23; older releases use the deprecated current-hour
        // calls. The time is expected as "HH:mm", for example "07:05" splits into 7 and 5.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            timePicker.setHour(Integer.valueOf(timeParts[0]));
            timePicker.setMinute(Integer.valueOf(timeParts[1]));
        } else {
            timePicker.setCurrentHour(Integer.valueOf(timeParts[0]));
            timePicker.setCurrentMinute(Integer.valueOf(timeParts[1]));
        }

        // Alarms without a "repeat" key load as repeating.
        boolean repeat = true;
        if(alarm.has("repeat")) {
            repeat = alarm.getBoolean("repeat");
        }

        repeatSwitch.setChecked(repeat);
        repeatDaysLabel.setVisibility(repeat ? View.VISIBLE : View.GONE);
        weekdaysLayout.setVisibility(repeat ? View.VISIBLE : View.GONE);

        // Checks each of the first weekdays.length() toggles in order, Monday-to-Sunday slots
        // matching the order buildAlarmJson writes.
        JSONArray weekdays = alarm.getJSONArray("weekdays");
        for(int i = 0; i < weekdays.length(); i++) {
            ((ToggleButton) weekdaysLayout.getChildAt(i)).setChecked(weekdays.getBoolean(i));
        }

        // An alarm saved without a sound has no "stream" key, so getJSONObject throws and the
        // empty catch leaves the title and volume label unchanged.
        try {
            streamJson = alarm.getJSONObject("stream");
            streamTitleView.setText(streamJson.getString("title"));

            streamVolumeLabel.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
        }

        snoozePicker.setValue(snoozeToIndex(alarm.getInt("snoozetime")));

        increaseVolumeSwitch.setChecked(alarm.getBoolean("increasevolume"));
        int increaseVolumeIndex = increaseVolumeTimeToIndex(alarm.getInt("increasevolumetime"));
        increaseVolumeTimePicker.setValue(increaseVolumeIndex);
        // setChecked fires the listener only when the state changes, so the labels are synced here
        // explicitly for the unchanged case.
        updateVolumeLabels(increaseVolumeSwitch.isChecked());

        vibrationSwitch.setChecked(alarm.getBoolean("vibration"));

        speakerOnlySwitch.setChecked(alarm.has("connSpeakerOnly") && alarm.getBoolean("connSpeakerOnly"));

        // A stored value of 0 or less means auto-stop is off; then the picker stays hidden at
        // index 0.
        autoStopSwitch.setChecked(alarm.getInt("autostop") <= 0 ? false : true);
        autoStopPicker.setValue(autoStopToIndex(alarm.getInt("autostop")));
        autoStopPicker.setVisibility(alarm.getInt("autostop") <= 0 ? View.GONE : View.VISIBLE);

        // Values the picker cannot show map to index 0, which reads back as 5 minutes.
        int sunriseIndex = sunriseToIndex(alarm.getInt("sunriseTime"));
        sunrisePicker.setValue(sunriseIndex);

        // Without "playMusic" the default immediate choice stays checked; an unknown value
        // unchecks all three, and buildAlarmJson then writes "immediately".
        if(alarm.has("playMusic")){
            immediatelyButton.setChecked(alarm.getString("playMusic").equals("immediately"));
            afterSunriseButton.setChecked(alarm.getString("playMusic").equals("afterSunrise"));
            neverButton.setChecked(alarm.getString("playMusic").equals("never"));
        }
    }

    private void updateVolumeLabels(boolean increaseVolume) {
        volumeIncreaseLabel.setVisibility(increaseVolume ? View.VISIBLE : View.GONE);
        increaseVolumeTimePicker.setVisibility(increaseVolume ? View.VISIBLE : View.GONE);
    }

    public void onSelectBackupSoundBtnTapped(View view) {
        // On Android 6 and later storage access must be granted first; request code 99 is answered
        // in onRequestPermissionsResult, which calls this method again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                99);
        } else {
            Intent i = new Intent(AddAlarmActivity.this, SelectMusicOverviewActivity.class);
            // The speaker-only switch is passed inverted, so the picker previews through the
            // speaker only when that option is off.
            i.putExtra("playThroughSpeaker", !speakerOnlySwitch.isChecked());
            startActivityForResult(i, 2);
            overridePendingTransition(R.anim.push_in_up, R.anim.pull_out_down);
        }
    }

    /**
     * Requires a chosen sound, since streamJson.toString is called without a null check.
     */
    public void onChangeBackupSoundVolumeBtnTapped(View view){
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("stream", streamJson.toString());
        intent.putExtra("playThroughSpeaker", !speakerOnlySwitch.isChecked());
        startActivityForResult(intent, 5);
        overridePendingTransition(R.anim.push_in_up, R.anim.pull_out_down);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK leave the current sound untouched.
        if (resultCode == RESULT_OK) {
            if(requestCode == 2){
                try {
                    streamJson = new JSONObject(data.getStringExtra("stream"));
                    streamTitleView.setText(streamJson.getString("title"));

                    streamVolumeLabel.setVisibility(View.VISIBLE);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(logTag, e.getMessage());
                }
            }else if(requestCode == 5) {
                try {
                    // The volume screen returns the same sound with new settings, so only
                    // streamJson is replaced and the title stays as is.
                    streamJson = new JSONObject(data.getStringExtra("stream"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(logTag, e.getMessage());
                }
            }
        }
    }

    /**
     * Finishes with RESULT_OK only after a successful save; on failure the screen stays open with
     * an error dialog.
     */
    public void saveOrShowErrors() throws JSONException {
        if(validateAlarm()){
            saveAlarm();
            AlarmScheduler.showNextAlarmToast(preferences, this);
            setResult(Activity.RESULT_OK);
            finish();
        }else{
            showErrors();
        }
    }

    private void saveAlarm() throws JSONException {
        JSONObject alarm = this.buildAlarmJson();

        // A position of 0 or more replaces that stored alarm; the default of -1 adds a new one.
        int alarmPosition = getIntent().getIntExtra("alarmpos", -1);
        if (alarmPosition >= 0) {
            AlarmScheduler.updateAlarm(getApplicationContext(), preferences, alarmPosition, alarm);
        } else {
            AlarmScheduler.addAlarm(getApplicationContext(), preferences, alarm);
        }

        this.onAlarmsChanged();
    }

    private JSONObject buildAlarmJson() throws JSONException {
        JSONObject alarm = new JSONObject();
        // The text is stored as typed; an empty name is accepted.
        alarm.put("name", nameEdit.getText());
        alarm.put("time", formatTime());
        alarm.put("repeat", repeatSwitch.isChecked());
        JSONArray weekdays = new JSONArray();
        for (int i = 0; i < 7; i++) {
            weekdays.put(((ToggleButton) weekdaysLayout.getChildAt(i)).isChecked());
        }
        alarm.put("weekdays", weekdays);
        // Passing null to put removes the key, so an alarm without a sound has no "stream" entry,
        // which loadAlarm tolerates.
        alarm.put("stream", streamJson);
        alarm.put("snoozetime", getSnoozeMinutes());
        alarm.put("increasevolume", increaseVolumeSwitch.isChecked());
        alarm.put("increasevolumetime", getIncreaseVolumeTime());
        alarm.put("vibration", vibrationSwitch.isChecked());
        // Always written as false; nothing on this screen sets it.
        alarm.put("wifionly", false);
        alarm.put("connSpeakerOnly", speakerOnlySwitch.isChecked());
        alarm.put("autostop", getAutoStopMinutes());

        alarm.put("sunriseTime", getSunriseMinutes());

        // afterSunrise is checked before never, and immediately is the fallback when neither is
        // checked.
        String playMusic = "immediately";
        if (afterSunriseButton.isChecked()) {
            playMusic = "afterSunrise";
        } else if (neverButton.isChecked()) {
            playMusic = "never";
        }

        alarm.put("playMusic", playMusic);
        alarm.remove("skipUntil");
        // Every saved or edited alarm is stored as enabled.
        alarm.put("enabled", true);

        return alarm;
    }

    /**
     * Pads both parts to two digits, so hour 7 and minute 5 give "07:05" and hour 13 minute 30
     * gives "13:30".
     */
    private String formatTime() {
        int hour, minute;
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            hour = timePicker.getHour();
            minute = timePicker.getMinute();
        } else {
            hour = timePicker.getCurrentHour();
            minute = timePicker.getCurrentMinute();
        }
        String time = String.valueOf(hour);
        if (hour < 10) {
            time = "0" + time;
        }
        time += ":";
        if (minute < 10) {
            time += "0";
        }
        time += minute;
        return time;
    }

    private void showErrors() {
        // Avoids showing a dialog on an activity that is already closing.
        if (isFinishing()) {
            return;
        }
        String message = "";
        // Each message ends with a newline, one per line in the dialog.
        for (String s : errorMessages) {
            message += s + "\n";
        }
        new AppDialog.DialogBuilder(this)
            .setTitle(R.string.error_adding_alarm)
            .setMessage(message)
            .setNeutralButton(R.string.ok)
            .show();
    }

    /**
     * Index 0 to 9 gives 1 to 10 minutes; 10 to 13 step by five from 15 to 30, so index 12 gives
     * 10 + 3 * 5 = 25; 14 gives 45 and 15 gives 60.
     */
    private int getSnoozeMinutes() {
        int index = snoozePicker.getValue();
        int minutes;
        if (index <= 9) {
            minutes = index + 1;
        } else if (index <= 13) {
            minutes = 10 + (index - 9) * 5;
        } else if (index == 14) {
            minutes = 45;
        } else {
            minutes = 60;
        }
        return minutes;
    }

    /**
     * Inverse of getSnoozeMinutes: 25 minutes gives 7 + 25 / 5 = 12, 10 gives 9, 45 gives 14, and
     * any other value above 30 gives 15.
     */
    private int snoozeToIndex(int minutes) {
        int index;
        if (minutes <= 10) {
            index = minutes - 1;
        } else if (minutes <= 30) {
            index = 7 + minutes / 5;
        } else if (minutes == 45) {
            index = 14;
        } else {
            index = 15;
        }
        return index;
    }

    /**
     * Index 0 means 30 seconds; indexes 1..5 mean index * 60 seconds, so index 3 gives 180. The
     * stored value is in the same unit as this product.
     */
    private int getIncreaseVolumeTime() {
        int index = increaseVolumeTimePicker.getValue();
        int seconds;
        if (index > 0) {
            seconds = index * 60;
        } else {
            seconds = 30;
        }
        return seconds;
    }

    /**
     * Integer division truncates, so 90 seconds loads as index 1 (60 seconds); anything up to 30
     * loads as index 0.
     */
    private int increaseVolumeTimeToIndex(int seconds) {
        int index;
        if (seconds > 30) {
            index = seconds / 60;
        } else {
            index = 0;
        }
        return index;
    }

    /**
     * Returns 0 when the switch is off; otherwise index 0 to 2 gives 10, 20 or 30 minutes, 3 gives
     * 45, 4 gives 60 and 5 gives 120.
     */
    private int getAutoStopMinutes() {
        if (!autoStopSwitch.isChecked()) {
            return 0;
        }
        int index = autoStopPicker.getValue();
        int minutes;
        if (index <= 2) {
            minutes = 10 * (index + 1);
        } else if (index == 3) {
            minutes = 45;
        } else if (index == 4) {
            minutes = 60;
        } else {
            minutes = 120;
        }
        return minutes;
    }

    /**
     * Inverse of getAutoStopMinutes: 20 gives 20 / 10 - 1 = 1, 45 gives 3, 60 gives 4, and any
     * other value above 30 gives 5.
     */
    private int autoStopToIndex(int minutes) {
        int index;
        if (minutes <= 0) {
            index = 0;
        } else if (minutes <= 30) {
            index = minutes / 10 - 1;
        } else if (minutes == 45) {
            index = 3;
        } else if (minutes == 60) {
            index = 4;
        } else {
            index = 5;
        }
        return index;
    }

    /**
     * Index 0 to 11 gives 5 to 60 minutes in steps of five, so index 4 gives 25; 12 gives 90 and
     * 13 gives 120.
     */
    private int getSunriseMinutes() {
        int index = sunrisePicker.getValue();
        int minutes;
        if (index <= 11) {
            minutes = 5 + index * 5;
        } else if (index == 12) {
            minutes = 90;
        } else if (index == 13) {
            minutes = 120;
        } else {
            minutes = 0;
        }
        return minutes;
    }

    /**
     * Inverse of getSunriseMinutes: 25 gives 25 / 5 - 1 = 4, 90 gives 12, 120 gives 13.
     */
    private int sunriseToIndex(int minutes) {
        int index;
        if (minutes <= 0) {
            index = 0;
        } else if (minutes <= 60) {
            index = minutes / 5 - 1;
        } else if (minutes == 90) {
            index = 12;
        } else if (minutes == 120) {
            index = 13;
        } else {
            index = 0;
        }
        return index;
    }

    /**
     * Collects every failing rule rather than stopping at the first, so both messages can show
     * together.
     */
    private boolean validateAlarm() {
        errorMessages = new ArrayList<String>();
        boolean valid = true;

        boolean weekdaySelected = false;
        for (int i = 0; i < 7; i++) {
            ToggleButton button = (ToggleButton) weekdaysLayout.getChildAt(i);
            if (button.isChecked()) {
                weekdaySelected = true;
                break;
            }
        }
        if (!weekdaySelected) {
            errorMessages.add(getString(R.string.error_select_weekday));
            valid = false;
        }

        if (streamJson == null) {
            errorMessages.add(getString(R.string.error_select_wakeup_stream));
            valid = false;
        }

        return valid;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Retries the sound picker only for request 99 with the first permission granted; a denial
        // does nothing.
        if (requestCode == 99 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onSelectBackupSoundBtnTapped(null);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    /**
     * Makes the three music-timing buttons act like a radio group.
     */
    public void onToggleClick(View view) {
        List<ToggleButton> toggles = new ArrayList<>();
        toggles.add(this.immediatelyButton);
        toggles.add(this.afterSunriseButton);
        toggles.add(this.neverButton);

        for (ToggleButton toggle : toggles) {
            // The clicked button is forced checked even if its own click just unchecked it, so one
            // choice always stays selected.
            if (view != toggle) {
                toggle.setChecked(false);
            } else {
                toggle.setChecked(true);
            }
        }
    }
}
