package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONException;

/**
 * Base of the plain screens: the shared preferences, and re-arming the next alarm after a change.
 */
public class BaseActivity extends Activity {
    private static String logTag = "BaseActivity";

    /**
     * Set in onCreate, so subclasses may use it only after calling super.onCreate.
     */
    protected SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same file AlarmScheduler's callers and the night clock read the alarms from.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Arms the next alarm (and updates its notification) after the stored alarms changed.
     */
    public void onAlarmsChanged() {
        try {
            // If the stored alarms cannot be read, the failure is only logged and the caller is
            // not told.
            AlarmScheduler.scheduleNextAlarm(preferences, this);
        } catch (JSONException e) {
            Log.e(logTag, e.getMessage());
            e.printStackTrace();
        }
    }
}
