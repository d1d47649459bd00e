/*
 * Shows the stored alarms from AlarmScheduler as rows with a time, a name and an enabled switch. A
 * tap opens AddAlarmActivity with the alarm's JSON and its position, a long press removes the
 * alarm, and the switch stores the enabled flag. After a removal or a toggle, alarmsChanged
 * re-arms the next alarm and then reloads the list. After an editor result the list is only
 * reloaded. loadAlarms replaces the whole alarms array, which the adapter reads directly, so every
 * reload ends with notifyDataSetChanged.
 */
package eu.telnovel.sunrisealarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AlarmScheduler;
import unnamed.BaseActivity;

/**
 * The alarm list: one row per stored alarm, positions are the ids AlarmScheduler uses.
 */
public class SettingsActivity extends BaseActivity {

    private static String logTag = "SettingsActivity";

    /**
     * Starts empty so the adapter can count rows before the first load; if a later load fails, the
     * previous array stays shown.
     */
    private JSONArray alarms = new JSONArray();
    private AlarmAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The adapter must exist before loadAlarms runs at the end of onCreate, since loadAlarms
        // notifies it.
        adapter = new AlarmAdapter();
        ListView listView = (ListView) findViewById(R.id.alarmList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Intent intent = new Intent(SettingsActivity.this, AddAlarmActivity.class);
                    intent.putExtra("alarm", alarms.getJSONObject(position).toString());
                    intent.putExtra("alarmpos", position);
                    startActivityForResult(intent, 1);
                    overridePendingTransition(R.anim.right_in_animation, R.anim.left_out_animation);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(logTag, e.getMessage());
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The row position works as the alarm id because the rows are the array
                    // getAlarms returns, in that order.
                    AlarmScheduler.removeAlarm(SettingsActivity.this, preferences, position);
                    alarmsChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(logTag, e.getMessage());
                }
                // Returning true consumes the long press.
                return true;
            }
        });

        loadAlarms();
    }

    public void onAddAlarmBtnTapped(View view) {
        startActivityForResult(new Intent(this, AddAlarmActivity.class), 1);
        overridePendingTransition(R.anim.right_in_animation, R.anim.left_out_animation);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // AddAlarmActivity has already stored the alarm and armed the next one.
        if (resultCode == Activity.RESULT_OK) {
            // requestCode is not checked, so any OK result reloads; a cancelled edit leaves the
            // list as it is.
            loadAlarms();
        }
    }

    /**
     * The next alarm is armed from the stored list before the screen reloads it.
     */
    private void alarmsChanged() {
        onAlarmsChanged();
        loadAlarms();
    }

    private void loadAlarms() {
        try {
            alarms = AlarmScheduler.getAlarms(preferences, true);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(logTag, e.getMessage());
        }
        adapter.notifyDataSetChanged();
    }

    private class AlarmAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return alarms.length();
        }

        @Override
        public Object getItem(int position) {
            // opt gives null for an out-of-range position instead of throwing.
            return alarms.opt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // A recycled row is reused, so every field and listener below is set again.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.settings_alarm_row, parent, false);
            }

            Switch enabledSwitch = (Switch) view.findViewById(R.id.alarmRowSwitch);
            // The listener is cleared first, so showing a recycled row does not store anything.
            enabledSwitch.setOnCheckedChangeListener(null);

            try {
                // If a key is missing, the fields after it keep the recycled row's earlier values.
                JSONObject alarm = alarms.getJSONObject(position);
                ((TextView) view.findViewById(R.id.alarmRowTime)).setText(AlarmScheduler.formatTime(SettingsActivity.this, alarm.getString("time")));
                ((TextView) view.findViewById(R.id.alarmRowName)).setText(alarm.getString("name"));
                enabledSwitch.setChecked(alarm.getBoolean("enabled"));
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(logTag, e.getMessage());
            }

            // The final position is captured, so each bound listener toggles the alarm of the row
            // it was bound for. The reload that follows redraws the rows, and the listener is
            // cleared before setChecked each time.
            enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    try {
                        AlarmScheduler.setAlarmEnabled(SettingsActivity.this, preferences, position, checked);
                        alarmsChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(logTag, e.getMessage());
                    }
                }
            });

            return view;
        }
    }
}
