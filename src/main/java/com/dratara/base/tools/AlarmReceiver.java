/*
 * Dispatches three broadcast actions. The alarm start opens AlarmActivity with the alarm's JSON
 * and then re-runs scheduling, while skip and undo go straight to AlarmScheduler. For a one-off
 * alarm, the stored copy whose fingerprint matches the rung alarm's is disabled before the next
 * alarm is scheduled.
 */
package com.dratara.base.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import eu.telnovel.sunrisealarm.AlarmActivity;
import unnamed.AlarmFingerprint;
import unnamed.AlarmFingerprinter;
import unnamed.AlarmScheduler;

/**
 * Receives the armed alarm and the skip / undo buttons of the next-alarm notification.
 */
public class AlarmReceiver extends BroadcastReceiver {
	private static String logTag = "base\\" + AlarmReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(logTag, "onReceive() " + intent.getAction());
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// Snoozes from AlarmActivity arrive with this action too, carrying the alarm's JSON; any
		// other action does nothing.
		if ("BaseApplication.StartNextAlarm".equals(intent.getAction())) {
			startNextAlarm(context, preferences, intent.getStringExtra("alarm"));
		} else if ("BaseApplication.SkipNextAlarm".equals(intent.getAction())) {
			AlarmScheduler.skipNextAlarm(preferences, context);
		} else if ("BaseApplication.UnSkipNextAlarm".equals(intent.getAction())) {
			AlarmScheduler.unskipNextAlarm(preferences, context);
		}
	}

	private void startNextAlarm(Context context, SharedPreferences preferences, String alarmJson) {
		try {
			// A malformed extra throws JSONException here, which is logged, so nothing rings and
			// nothing is rescheduled.
			JSONObject alarm = new JSONObject(alarmJson);

			Intent ringIntent = new Intent(context, AlarmActivity.class);
			ringIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ringIntent.putExtra("alarm", alarmJson);
			// Older alarms without "connSpeakerOnly" play through the phone.
			ringIntent.putExtra("playThroughSpeaker", !(alarm.has("connSpeakerOnly") && alarm.getBoolean("connSpeakerOnly")));
			context.startActivity(ringIntent);

			// A one-off alarm has rung now, so the stored one is switched off. updateAlarm is used
			// rather than setAlarmEnabled, which would also undo the skips of other alarms.
			if (alarm.has("repeat") && !alarm.getBoolean("repeat")) {
				JSONArray alarms = AlarmScheduler.getAlarms(preferences, true);
				AlarmFingerprinter fingerprinter = new AlarmFingerprinter();
				// Matching goes by fingerprint rather than by index, since the broadcast carries
				// only the alarm's JSON; the loop stops at the first match, so a duplicate past it
				// stays enabled.
				AlarmFingerprint needle = fingerprinter.fingerprint(alarmJson);

				for (int i = 0; i < alarms.length(); i++) {
					JSONObject stored = alarms.getJSONObject(i);
					if (fingerprinter.fingerprint(stored.toString()).equals(needle)) {
						stored.put("enabled", false);
						AlarmScheduler.updateAlarm(context, preferences, i, stored);
						break;
					}
				}
			}

			// Runs after every ring, whether or not a stored alarm was changed.
			AlarmScheduler.scheduleNextAlarm(preferences, context);
		} catch (JSONException e) {
			Log.e(logTag, e.getMessage());
			e.printStackTrace();
		}
	}
}
