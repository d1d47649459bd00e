/*
 * Checks the alarm list screen: adding an alarm through AddAlarmActivity, opening one to edit,
 * switching one off and removing one by long press. open stores the given alarms with the shared
 * helpers from AlarmActivityTest before building the activity, so the list starts with them. row
 * asks the adapter for a fresh view on each call, so it reflects the current model. armed, from
 * the same helpers, is expected to be non-null after an enabled alarm is added and null after one
 * is turned off.
 */
package eu.telnovel.sunrisealarm;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import static eu.telnovel.sunrisealarm.AlarmActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private SettingsActivity activity;
    private ListView list;

    private void open(JSONObject... alarms) throws Exception {
        store(alarms);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        list = activity.findViewById(R.id.alarmList);
    }

    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private String name(int position) {
        return ((TextView) row(position).findViewById(R.id.alarmRowName)).getText().toString();
    }

    @Test
    public void addsAnAlarmThroughTheForm() throws Exception {
        open();
        activity.findViewById(R.id.addAlarmBtn).performClick();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        AddAlarmActivity form = Robolectric.buildActivity(AddAlarmActivity.class, started.intent).setup().get();
        ((EditText) form.findViewById(R.id.nameEdit)).setText("Work");
        // Hands the form a chosen stream directly, taken from a helper alarm, because saving
        // without a sound is refused.
        form.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("stream", alarm("", 0, true).getString("stream")));
        form.findViewById(R.id.controlBarRight).performClick();

        // The result carries no data, so the new row named Work can only come from what the form
        // stored.
        shadowOf(activity).receiveResult(started.intent, shadowOf(form).getResultCode(), null);
        assertEquals("Work", name(0));
        assertNotNull(armed());
    }

    @Test
    public void tapOpensTheFormToEdit() throws Exception {
        open(alarm("Early", 60, true), alarm("Late", 120, true));
        // Tapping the second row opens the form with that alarm's JSON and its position 1 as
        // extras.
        list.performItemClick(row(1), 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AddAlarmActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Late", new JSONObject(started.getStringExtra("alarm")).getString("name"));
        assertEquals(1, started.getIntExtra("alarmpos", -1));
    }

    @Test
    public void switchTurnsTheAlarmOff() throws Exception {
        open(alarm("Early", 60, true));
        row(0).findViewById(R.id.alarmRowSwitch).performClick();
        assertFalse(((Switch) row(0).findViewById(R.id.alarmRowSwitch)).isChecked());
        assertNull(armed());
    }

    @Test
    public void longPressRemovesTheAlarm() throws Exception {
        open(alarm("Early", 60, true), alarm("Late", 120, true));
        // The long-click listener is called directly. Afterwards one row is left, and the former
        // second alarm has moved to position 0.
        list.getOnItemLongClickListener().onItemLongClick(list, row(0), 0, 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Late", name(0));
    }
}
