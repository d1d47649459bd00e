/*
 * Tests the app's reaction when the armed system alarm fires and when the notification's action
 * buttons are pressed. Both are triggered by sending the PendingIntents that the app registered,
 * using AlarmActivityTest's alarm, store and armed helpers. send fires an intent and idles the
 * main looper, so that the receiver's work is done before anything is asserted. Notification id 1
 * is the one checked.
 */
package eu.telnovel.sunrisealarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AlarmScheduler;

import static eu.telnovel.sunrisealarm.AlarmActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private static void send(PendingIntent intent) throws Exception {
        intent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firedAlarmRingsDisablesTheOneOffAndArmsTheNext() throws Exception {
        // "Once" is 60 minutes ahead and "Daily" 120, so the first alarm armed is "Once".
        JSONObject daily = alarm("Daily", 120, true);
        store(alarm("Once", 60, false).put("connSpeakerOnly", true), daily);
        send(armed().operation);

        Intent ring = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), ring.getComponent().getClassName());
        assertEquals("Once", new JSONObject(ring.getStringExtra("alarm")).getString("name"));
        // connSpeakerOnly on the alarm makes the ring intent carry playThroughSpeaker as false.
        assertFalse(ring.getBooleanExtra("playThroughSpeaker", true));
        // Index 0 is "Once", the first one stored. Being one-off, it is disabled after ringing.
        assertFalse(AlarmScheduler.getAlarms(PreferenceManager.getDefaultSharedPreferences(app), true).getJSONObject(0).getBoolean("enabled"));
        // The system alarm is then re-armed for "Daily", the next enabled alarm.
        assertEquals(AlarmScheduler.getAlarmTime(daily).getTimeInMillis(), armed().getTriggerAtMs());
    }

    @Test
    public void lastAlarmRungCancelsTheSystemAlarmAndNotification() throws Exception {
        // The only alarm is one-off, so once it fires, no enabled alarm is left.
        store(alarm("Once", 60, false));
        send(armed().operation);
        // Nothing is armed any more, and the notification is gone.
        assertNull(armed());
        assertNull(notification());
    }

    @Test
    public void notificationButtonsSkipAndUndo() throws Exception {
        // Both repeat daily, one 60 and one 120 minutes ahead, so "First" is armed initially.
        JSONObject first = alarm("First", 60, true), second = alarm("Second", 120, true);
        store(first, second);
        // posted to a channel that exists, as Android drops it otherwise
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notification().getChannelId()));
        // The first action skips "First", which moves the armed time to "Second".
        send(notification().actions[0].actionIntent);
        assertEquals(AlarmScheduler.getAlarmTime(second).getTimeInMillis(), armed().getTriggerAtMs());

        // The same action slot, pressed on the updated notification, undoes the skip and arms
        // "First" again.
        send(notification().actions[0].actionIntent);
        assertEquals(AlarmScheduler.getAlarmTime(first).getTimeInMillis(), armed().getTriggerAtMs());
    }
}
