/*
 * Keeps alarms as one JSON array string in SharedPreferences. It computes each alarm's next
 * trigger time and arms a single system alarm, plus an ongoing notification, for the soonest
 * enabled one. Every mutator reads the whole array with getAlarms, edits it and commits it back,
 * so an id is a position in the full list, disabled entries included. getAlarmTime turns an
 * alarm's "time", "weekdays" and optional "skipUntil" into a calendar, and getNextAlarm and
 * getLastAlarm use it to choose among enabled alarms. scheduleNextAlarm passes the result to
 * startAlarm, or to cancelAlarm when there is none; a skip is stored as "skipUntil", and adding,
 * enabling or disabling, and saveAlarms clear every skip.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.dratara.base.tools.AlarmReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmScheduler {
    private static String tag = "Alarms";

    /**
     * Preference key under which the whole alarm list is stored as a single JSON array string.
     */
    private static String alarmsKey = "alarms";
    /**
     * Last toast shown by showNextAlarmToast, kept so the next call can cancel it instead of
     * stacking a second one.
     */
    private static Toast toast;

    // Saves the new alarm and cancels alarm skipping in case the current alarm has been skipped
    public static synchronized void addAlarm(Context context, SharedPreferences preferences, JSONObject alarm) throws JSONException {
        JSONArray alarms = getAlarms(preferences, true);

        alarms.put(alarm);
        // Clearing skips after appending means that adding any alarm also brings back an alarm
        // whose next occurrence was being skipped.
        undoSkips(context, alarms);

        // commit writes to storage before returning, so the next getAlarms call in the same chain
        // reads this list.
        preferences.edit().putString(alarmsKey, alarms.toString()).commit();
    }

    /**
     * Replaces the entry at position id in the full list. Unlike addAlarm it leaves skipUntil
     * fields alone, and skipNextAlarm relies on that when it writes the skipped alarm back.
     */
    public static synchronized void updateAlarm(Context context, SharedPreferences preferences, int id, JSONObject newAlarm) throws JSONException {
        JSONArray  alarms = getAlarms(preferences, true);

        alarms.put(id, newAlarm);

        preferences.edit().putString(alarmsKey, alarms.toString()).commit();
    }

    /**
     * Rebuilds the list without the entry at position id, so every later alarm shifts down by one;
     * an id outside the range leaves the list unchanged.
     */
    public static synchronized void removeAlarm(Context context, SharedPreferences preferences, int id) throws JSONException {
        JSONArray alarms = getAlarms(preferences, true);
        JSONArray newArray = new JSONArray();

        for(int i = 0; i < alarms.length(); i++) {
            if(i!=id) {
                newArray.put(alarms.getJSONObject(i));
            }
        }

        preferences.edit().putString(alarmsKey, newArray.toString()).commit();
    }


    /**
     * Sets the "enabled" flag of the entry at position id and clears every skip, so enabling or
     * disabling any alarm also cancels a pending skip.
     */
    public static synchronized void setAlarmEnabled(Context context, SharedPreferences preferences, int id, boolean enabled) throws JSONException {
        JSONArray alarms = getAlarms(preferences, true);
        alarms.getJSONObject(id).put("enabled", enabled);

        undoSkips(context, alarms);

        preferences.edit().putString(alarmsKey, alarms.toString()).commit();
    }

    /**
     * Re-saves the stored list with all skipUntil fields removed; unskipNextAlarm uses this to
     * undo a skip.
     */
    public static void saveAlarms(Context context, SharedPreferences preferences) throws JSONException {
        JSONArray alarms = getAlarms(preferences, true);
        undoSkips(context, alarms);
        preferences.edit().putString(alarmsKey, alarms.toString()).commit();
    }

    /**
     * Strips skipUntil from every entry of the given array in place and shows one toast if at
     * least one was removed; the caller still has to commit the array.
     */
    private static void undoSkips(Context context, JSONArray alarms) throws JSONException
    {
        boolean skipUndone = false;
        for(int i=0; i<alarms.length(); i++) {
            if( alarms.getJSONObject(i).has("skipUntil") ) {
                alarms.getJSONObject(i).remove("skipUntil");
                skipUndone = true;
            }
        }
        if(skipUndone)
            Toast.makeText(context, "The alarm skip has been undone.", Toast.LENGTH_LONG).show();
    }

    /**
     * Moves the entry at from to position to and shifts the ones between. It returns false without
     * writing when the positions are equal, the list has one entry or fewer, or to is out of
     * range. With [A,B,C,D], from 0 to 2 gives [B,C,A,D] and from 3 to 1 gives [A,D,B,C].
     */
    public static synchronized boolean moveAlarm(SharedPreferences preferences, int from, int to) throws JSONException {
        JSONArray alarms = getAlarms(preferences, true);

        if(from == to || alarms.length() <= 1 || to < 0 || to >= alarms.length() )
            return false;

        JSONObject alarm = alarms.getJSONObject(from);
        JSONArray array = new JSONArray();

        for(int i=0; i<alarms.length(); i++) {
            // When the alarm moves toward the front, it goes in before the element currently at
            // to.
            if(i == to && from > to)
                array.put(alarm);

            // Reference comparison works because getJSONObject hands back the same stored instance
            // each time, so this drops the alarm from its old slot.
            if(alarms.getJSONObject(i) != alarm)
                array.put(alarms.getJSONObject(i));
            // When the alarm moves toward the end, it goes in after the element at to, which has
            // already moved up by one.
            if(i == to && from < to)
                array.put(alarm);
        }

        preferences.edit().putString(alarmsKey, array.toString()).commit();

        return true;
    }

    /**
     * Parses a fresh copy of the stored list on each call, starting from an empty array when
     * nothing is stored, so callers can edit it freely until they commit. With includeDisabled
     * false, only entries whose "enabled" is true remain, and their positions no longer match
     * stored ids; an entry without "enabled" makes getBoolean throw.
     */
    public static synchronized JSONArray getAlarms(SharedPreferences preferences, boolean includeDisabled) throws JSONException {

        JSONArray alarms = new JSONArray( preferences.getString(alarmsKey, new JSONArray().toString()) );

        if(!includeDisabled)  {
            JSONArray enabledAlarms = new JSONArray();

            for(int i = 0; i < alarms.length(); i++) {
                JSONObject alarm = alarms.getJSONObject(i);
                if(alarm.getBoolean("enabled")==true )
                    enabledAlarms.put(alarm);
            }

            alarms = enabledAlarms;
        }

        return alarms;
    }

    /**
     * Returns the enabled alarm whose next trigger lies furthest ahead, or null when none is
     * enabled. Because of <=, a tie goes to the later entry.
     */
    public static synchronized JSONObject getLastAlarm(SharedPreferences preferences) throws JSONException {
        JSONArray alarms = getAlarms(preferences, false);
        JSONObject lastAlarm = null;
        Calendar finalCal = null;

        for(int i=0; i<alarms.length(); i++) {
            JSONObject alarm = alarms.getJSONObject(i);
            Calendar newCal = getAlarmTime(alarm);

            if(newCal!=null) {
                if(finalCal==null || finalCal.compareTo(newCal)<=0) {
                    lastAlarm = alarm;
                    finalCal = newCal;
                }
            }
        }

        return lastAlarm;
    }

    /**
     * Returns the enabled alarm that fires soonest, or null when none is enabled. Because of >=, a
     * tie also goes to the later entry.
     */
    public static synchronized JSONObject getNextAlarm(SharedPreferences preferences) throws JSONException {
        JSONArray alarms = getAlarms(preferences, false);
        JSONObject nextAlarm = null;
        Calendar finalCal = null;

        for(int i = 0; i < alarms.length(); i++) {
            JSONObject alarm = alarms.getJSONObject(i);

            Calendar newCal = getAlarmTime(alarm);
            if(newCal != null) {
                if(finalCal==null || finalCal.compareTo(newCal)>=0) {
                    nextAlarm = alarm;
                    finalCal = newCal;
                }
            }
        }

        return nextAlarm;
    }

    /**
     * Finds the first moment after now that has the alarm's "H:m" time with seconds zeroed, falls
     * on an active weekday and lies after skipUntil. It starts at today's date and steps forward
     * one day at a time until all three conditions hold.
     */
    public static synchronized GregorianCalendar getAlarmTime(JSONObject alarm) throws JSONException {
        GregorianCalendar now = new GregorianCalendar();
        GregorianCalendar next = new GregorianCalendar();

        // Time
        String[] timeArray = alarm.getString("time").split(":");
        next.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeArray[0]));
        next.set(Calendar.MINUTE, Integer.parseInt(timeArray[1]));
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);

        // Repeat
        JSONArray weekdaysArray = alarm.getJSONArray("weekdays");
        List<String> weekdaysList = new ArrayList();

        for(int i = 0; i < weekdaysArray.length(); i++) {
            // Each flag is kept as the string "true" or "false" and read back with Boolean.valueOf
            // below.
            weekdaysList.add("" + weekdaysArray.getBoolean(i));
        }

        // Needs at least seven flags. Rotating index 6 to the front makes DAY_OF_WEEK - 1 a valid
        // index, because Calendar numbers SUNDAY as 1 and SATURDAY as 7, so the flag stored at
        // index 6 belongs to Sunday.
        weekdaysList.add(0, weekdaysList.get(6)); // Move last day to first place
        weekdaysList.remove(7);

        // 0 means no skip. Otherwise any candidate at or before this epoch-millisecond value is
        // passed over, so skipping to an alarm's own trigger time moves it to its following
        // occurrence.
        long skipuntil = 0;
        if(alarm.has("skipUntil"))
            skipuntil = alarm.getLong("skipUntil");

        // The first pass tests today's date unchanged. For example, 07:00 checked at 08:00 fails
        // next.compareTo(now) > 0, and the loop moves on to tomorrow.
        boolean firstPass = true;
        while(true) {
            if(!firstPass) {
                next.add(Calendar.DATE, 1);
            } else {
                firstPass = false;
            }

            boolean weekdayactive = Boolean.valueOf( weekdaysList.get(  next.get(Calendar.DAY_OF_WEEK) - 1  ) );

            Log.d(tag, "skipuntil: " + skipuntil + " next: " + next.getTimeInMillis() );
            if( weekdayactive && next.compareTo(now)>0 && (skipuntil<=0 || next.getTimeInMillis() > skipuntil) ) { // if found date is in future and has not been set to be skipped to.
                Log.d(tag, "getNextAlarm() next: " + next.getTime() + " skipUntil: " + skipuntil + " next: " + next.getTimeInMillis());

                break;
            }
        }
        return next;
    }

    /**
     * Cancels the previous toast, then shows how long until the next enabled alarm, or a
     * deactivated message when there is none.
     */
    public static void showNextAlarmToast(SharedPreferences preferences, Context context) throws JSONException {
        if(toast != null)
            toast.cancel();

        JSONObject alarm = getNextAlarm(preferences);
        String text = "";
        if(alarm != null) {
            GregorianCalendar next = getAlarmTime(alarm);
            long now = Calendar.getInstance().getTimeInMillis();
            long millisUntilNext = next.getTimeInMillis() - now;

            // Splits the remaining time into whole hours and leftover minutes, dropping seconds:
            // 5,400,000 ms gives 1 hour, and the remaining 1,800,000 ms gives 30 minutes.
            long diffHours = millisUntilNext / (60 * 60 * 1000);
            millisUntilNext -= diffHours * (60 * 60 * 1000);
            long diffMinutes = millisUntilNext / (60 * 1000);

            String datestring = "";
            if(!DateFormat.is24HourFormat(context)) {
                // In 12-hour mode "hh" prints no am/pm, so the suffix comes from HOUR_OF_DAY;
                // 13:05 on a Monday becomes "Mon, 01:05 pm".
                datestring += "" + new SimpleDateFormat("E, hh:mm").format(next.getTime());
                datestring += next.get(Calendar.HOUR_OF_DAY) >= 12 ? " pm" : " am";
            } else {
                datestring += "" + new SimpleDateFormat("E, HH:mm").format(next.getTime());
            }

            text = context.getString(R.string.nextProfileStarts);
            // The resource text carries the placeholders HOURS, MINUTES and TIME, which are
            // replaced literally.
            text = text.replace("HOURS", String.valueOf(diffHours));
            text = text.replace("MINUTES", String.valueOf(diffMinutes));
            text = text.replace("TIME", datestring);

        } else {
            text = context.getString(R.string.profileDeActivated);
        }

        toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Reformats an "H:m" string in the device's 12- or 24-hour style, using today's date only to
     * carry the hour and minute; "7:5" gives "07:05" in 24-hour mode.
     */
    public static String formatTime(Context context, String time) {
        String[] strarray = time.split(":");

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(strarray[0]));
        calendar.set(Calendar.MINUTE, Integer.valueOf(strarray[1]));

        CharSequence newTime = DateFormat.is24HourFormat(context) ?  DateFormat.format("HH:mm", calendar) : DateFormat.format("hh:mm a", calendar);
        return newTime.toString();
    }

    /**
     * Returns the alarm sound file in app-private storage, copying the raw resource there on first
     * use so later calls reuse it. If the copy throws an IOException, the error is logged and the
     * File is still returned.
     */
    public static File getClassicAlarmFile(Context context) {
        Log.d(tag, "getClassicAlarmFile()");
        File fClassicAlarm = new File(context.getFilesDir(), "classic_alarm1.ogg");

        if(!fClassicAlarm.exists()) {
            Log.d(tag, "getClassicAlarmFile() file does not exist, create new one");
            // Copy classic alarm from resources to filesystem
            InputStream inputStream = context.getResources().openRawResource(R.raw.classic_alarm);
            byte[] buffer = new byte[1024];
            int count;

            // try-with-resources closes both streams even when reading fails; read returns -1 at
            // the end of the data, which ends the loop.
            try (inputStream; FileOutputStream outputstream = new FileOutputStream(fClassicAlarm)) {
                while(true) {
                    if (!((count = inputStream.read(buffer)) > 0))
                            break;
                    outputstream.write(buffer, 0, count);
                }
            } catch(IOException e) {
                e.printStackTrace();
                Log.e(tag, e.getMessage());
            }
        }

        return fClassicAlarm;
    }


    /**
     * Arms the system alarm for the soonest enabled alarm, or cancels the alarm and its
     * notification when none is enabled; skipNextAlarm and unskipNextAlarm call this after
     * changing the list.
     */
    public static void scheduleNextAlarm(SharedPreferences preferences, Context context) throws JSONException {
        JSONObject nextAlarm = AlarmScheduler.getNextAlarm(preferences);
        DebugLog.log(tag, "startNextAlarm(): " + nextAlarm);

        if(nextAlarm != null) {
            AlarmScheduler.startAlarm(preferences, context, nextAlarm);
        } else {
            // cancel (last) alarm
            AlarmScheduler.cancelAlarm(context);
        }
    }

    /**
     * Replaces any pending trigger with one for this alarm and passes the alarm's JSON to
     * AlarmReceiver as the "alarm" extra.
     */
    public static void startAlarm(SharedPreferences preferences, Context context, JSONObject alarm) throws JSONException {
        DebugLog.log(tag, "startNextAlarm(): " + alarm);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Cancel every running alarm with this request code
        AlarmScheduler.cancelAlarm(context);

        // Create Intent that will be executed when the alarm is triggered
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("BaseApplication.StartNextAlarm");
        intent.putExtra("alarm", alarm.toString());

        // Request code 79, together with the component and action, names the one alarm slot that
        // cancelAlarm also targets; FLAG_UPDATE_CURRENT writes this alarm's JSON into an existing
        // PendingIntent.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 79, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The trigger time is recomputed here, so it takes the alarm's current skipUntil into
        // account.
        long triggertime = AlarmScheduler.getAlarmTime(alarm).getTime().getTime();

        // SDK dependent alarm scheduling; the system's upcoming-alarm info opens the app
        if(Build.VERSION.SDK_INT >= 21)
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggertime, PendingIntent.getActivity(context, 79,
                    context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT)), alarmIntent);
        else if(Build.VERSION.SDK_INT >= 19)
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggertime, alarmIntent);
        else
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggertime, alarmIntent);

        // cancelAlarm above has already removed notification 1, so with showNotifications off no
        // notification is left.
        if(preferences.getBoolean("showNotifications", true)) {
            AlarmScheduler.showNotification(preferences, context, alarm);
        }
    }

    /**
     * The intent must match startAlarm's component, action and request code 79 to cancel the same
     * PendingIntent; extras do not matter for matching. Notification id 1 matches
     * showNotification.
     */
    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("BaseApplication.StartNextAlarm");
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 79, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.cancel(alarmIntent);
        // Cancelling the PendingIntent itself, besides unregistering it, discards the token that
        // getBroadcast just looked up or created.
        alarmIntent.cancel();

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(1);
    }

    /**
     * Posts or replaces ongoing notification 1 with the alarm's next time and one action button.
     * It offers skip when no enabled alarm carries skipUntil, and undo otherwise; a null alarm
     * removes the notification.
     */
    public static void showNotification(SharedPreferences preferences, Context context, JSONObject alarm) throws JSONException
    {
        Log.d(tag, "showNotification(): " + alarm);
        NotificationManager mNotificationManager = (NotificationManager)context .getSystemService(context.NOTIFICATION_SERVICE);

        if (alarm != null) {
            // get formatted datestring
            GregorianCalendar next = getAlarmTime(alarm);
            String datestring = "";
            if (!DateFormat.is24HourFormat(context)) {
                datestring += "" + new SimpleDateFormat("EEEE, hh:mm").format(next.getTime());
                datestring += next.get(Calendar.HOUR_OF_DAY) >= 12 ? " pm" : " am";
            } else {
                datestring += "" + new SimpleDateFormat("EEEE, HH:mm").format(next.getTime());
            }
            String text = context.getString(R.string.NotificationAlarm).replace("TIME", datestring);


            // Import drawable into notification
            int icon = R.drawable.ic_logo_notif;
            CharSequence title = context.getString(R.string.app_name);

            // Intent to open the app
            int intentFlags = android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
            Intent startMainIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

            startMainIntent.setFlags(intentFlags);

            // Request codes 78, 112 and 113 keep the open, skip and undo PendingIntents distinct
            // from each other and from the alarm's 79.
            PendingIntent pintStartMain = PendingIntent.getActivity(context, 78, startMainIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            // Build notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "InformationChannel")
                    .setSmallIcon(icon)
                    .setContentTitle(title)
                    .setOngoing(true);

            builder.setContentIntent(pintStartMain);

            // Getting the action button right
            if (!isNextAlarmSkipped(preferences)) {
                // The skip button appears only when an enabled alarm exists to be skipped.
                if (AlarmScheduler.getNextAlarm(preferences) != null) {
                    // Add "skip next alarm" button
                    String buttonText = context.getString(R.string.NotificationAlarm_skipAlarm);
                    int buttonIcon = R.drawable.ic_stat_skip_next;

                    Intent skipAlarmIntent = new Intent(context, AlarmReceiver.class);
                    skipAlarmIntent.setAction("BaseApplication.SkipNextAlarm");

                    PendingIntent pintSkipAlarm = PendingIntent.getBroadcast(context, 112, skipAlarmIntent, 0);

                    builder.addAction(buttonIcon, buttonText, pintSkipAlarm);
                }
            } else {
                // Make alarm notification visible when skipped
                String alarmText = context.getString(R.string.NotificationAlarm_skipAlarm_text) + "\n" + text;
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(alarmText);
                builder.setStyle(bigTextStyle);

                // Add "undo skip next alarm" button
                String buttonText = context.getString(R.string.NotificationAlarm_unskipAlarm);
                int buttonIcon = R.drawable.ic_stat_skip_previous;

                Intent unskipAlarmIntent = new Intent(context, AlarmReceiver.class);
                unskipAlarmIntent.setAction("BaseApplication.UnSkipNextAlarm");

                PendingIntent pintUnskipAlarm = PendingIntent.getBroadcast(context, 113, unskipAlarmIntent, 0);

                builder.addAction(buttonIcon, buttonText, pintUnskipAlarm);
            }

            builder.setContentText(text);

            // Actually display notification
            Notification notification = builder.build();

            // This is the same id that cancelAlarm removes, so each call replaces the previous
            // notification instead of adding another.
            int notificationID = 1;
            mNotificationManager.notify(notificationID, notification);
        } else {
            mNotificationManager.cancel(1);
        }
    }

    /**
     * Marks the soonest enabled alarm as skipped up to its next trigger time, then reschedules so
     * the system alarm moves to that alarm's next occurrence or to another alarm. getNextAlarm
     * searches the enabled-only list, so the loop finds the alarm's position in the full list by
     * comparing fingerprints of the JSON text.
     */
    public static synchronized void skipNextAlarm(SharedPreferences preferences, Context context) {
        try {
            JSONArray alarms = getAlarms(preferences, true);
            JSONObject nextAlarm = getNextAlarm(preferences);

            AlarmFingerprinter fingerprinter = new AlarmFingerprinter();
            AlarmFingerprint needle = fingerprinter.fingerprint(nextAlarm.toString());

            for(int i=0; i<alarms.length(); i++) {
                AlarmFingerprint haystack = fingerprinter.fingerprint(alarms.getJSONObject(i).toString());

                if(haystack.equals(needle)) {
                    Log.d(tag, "skip alarm found");

                    // An alarm whose "repeat" is false is disabled rather than skipped, so it
                    // drops out of getNextAlarm.
                    if(nextAlarm.has("repeat") && nextAlarm.getBoolean("repeat") == false) {
                        nextAlarm.put("enabled", false);
                    }

                    // Storing exactly the upcoming trigger time makes getAlarmTime reject that
                    // slot and look for the next active day.
                    nextAlarm.put("skipUntil", getAlarmTime(nextAlarm).getTimeInMillis()  );

                    // updateAlarm keeps skipUntil, whereas addAlarm or setAlarmEnabled would strip
                    // it again.
                    updateAlarm(context, preferences, i, nextAlarm);
                    AlarmScheduler.scheduleNextAlarm(preferences, context);

                    break;
                }
            }
        } catch(JSONException e) {
            Log.e(tag, e.getMessage());
            e.printStackTrace();
        } catch(NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears every skip by re-saving the list, then reschedules so the alarm returns to the
     * occurrence that had been skipped.
     */
    public  static void unskipNextAlarm(SharedPreferences preferences, Context context) {
        try {
            Log.d(tag, "unskipNextAlarm");
            saveAlarms(context, preferences);

            AlarmScheduler.scheduleNextAlarm(preferences, context);
        } catch(JSONException e) {
            Log.e(tag, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * True when any enabled alarm carries skipUntil, not only the next one; disabled entries are
     * not checked.
     */
    private static boolean isNextAlarmSkipped(SharedPreferences preferences) throws JSONException {
        boolean nextAlarmHasBeenSkipped = false;
        JSONArray alarms = getAlarms(preferences, false);

        for(int i=0; i<alarms.length(); i++) {
            JSONObject alarm = alarms.getJSONObject(i);

            if( alarm.has("skipUntil") )  {
                nextAlarmHasBeenSkipped = true;
                Log.d(tag, "nextAlarmHasBeenSkipped: " + alarm.toString());
                break;
            }
        }

        return nextAlarmHasBeenSkipped;
    }
}
