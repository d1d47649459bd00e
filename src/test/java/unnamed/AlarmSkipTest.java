/*
 * Checks that skipping the next alarm marks the alarm that rings soonest, wherever it is stored,
 * and that undoing the skip clears the mark. Two daily alarms are stored, the later one first.
 * skipNextAlarm puts a skipUntil equal to the earlier alarm's ring time on it, so getNextAlarm
 * then returns the later alarm. unskipNextAlarm removes skipUntil again.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AlarmSkipTest {

    /**
     * Builds a repeating alarm, enabled on all seven weekdays, at the HH:mm of now plus the given
     * hours; for 2 hours that is 7,200,000 ms ahead. Because it rings every day, a time that wraps
     * past midnight still keeps the 2-hour alarm ahead of the 5-hour one.
     */
    private static JSONObject alarm(String name, int hoursFromNow) throws Exception {
        String time = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + hoursFromNow * 3600000L));
        return new JSONObject().put("name", name).put("time", time).put("repeat", true).put("enabled", true)
                .put("weekdays", new JSONArray("[true,true,true,true,true,true,true]"));
    }

    @Test
    public void skipsTheNextStoredAlarmAndUndoesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The next alarm is stored second, so it must be found by its content.
        JSONObject next = alarm("early", 2);
        preferences.edit().putString("alarms", new JSONArray().put(alarm("late", 5)).put(next).toString()).commit();
        long early = AlarmScheduler.getAlarmTime(next).getTimeInMillis();

        AlarmScheduler.skipNextAlarm(preferences, context);
        JSONArray alarms = AlarmScheduler.getAlarms(preferences, true);
        assertFalse(alarms.getJSONObject(0).has("skipUntil"));
        assertEquals(early, alarms.getJSONObject(1).getLong("skipUntil"));
        assertEquals("late", AlarmScheduler.getNextAlarm(preferences).getString("name"));

        AlarmScheduler.unskipNextAlarm(preferences, context);
        alarms = AlarmScheduler.getAlarms(preferences, true);
        assertFalse(alarms.getJSONObject(1).has("skipUntil"));
        assertEquals("early", AlarmScheduler.getNextAlarm(preferences).getString("name"));
    }
}
