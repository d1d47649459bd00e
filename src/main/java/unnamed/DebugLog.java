/*
 * Passes messages to Android's debug log and returns the result of Log.d.
 */
package unnamed;

import android.util.Log;

import java.text.SimpleDateFormat;

public class DebugLog {
    private static SimpleDateFormat SDF = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    public static int log(String tag, String message) {
        return Log.d(tag, message);
    }
}
