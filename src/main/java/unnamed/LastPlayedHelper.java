/*
 * Keeps a most-recent-first list of played stations as a JSON array string in SharedPreferences,
 * with each station id appearing once.
 */
package unnamed;

import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LastPlayedHelper{
    private static String tag = "LastPlayedHelper";

    private static String lastPlayedKey = "lastPlayedItems";

    private static int maxItems = 50;

    /**
     * Returns an empty array when nothing is stored or the stored text does not parse.
     */
    public static JSONArray getLastPlayed(SharedPreferences preferences) {
        String raw = preferences.getString(lastPlayedKey, null);
        Log.d(tag, "lastPlayedItems: " + raw);

        if(raw != null) {
            try {
                return new JSONArray(raw);
            } catch(JSONException e) {
                Log.e(tag, e.getMessage());
            }
        }

        return new JSONArray();
    }

    /**
     * Puts station first, then copies older entries with a different id, so replaying a station
     * moves it to the front. Old entries past index maxItems are dropped, and an old entry without
     * "id" makes getInt throw.
     */
    public static synchronized void addLastPlayed(SharedPreferences preferences, JSONObject station) throws JSONException {
        JSONArray lastPlayedItems = getLastPlayed(preferences);

        if(lastPlayedItems == null)
            lastPlayedItems = new JSONArray();

        JSONArray newLastPlayedItems = new JSONArray();
        newLastPlayedItems.put( station );

        int i = 0;
        while (i < lastPlayedItems.length()) {
            if(i > maxItems)
                break;

            if( lastPlayedItems.getJSONObject(i).getInt("id")  != station.getInt("id")  )
                newLastPlayedItems.put( lastPlayedItems.get(i));

            i++;
        }

        preferences.edit().putString(lastPlayedKey, newLastPlayedItems.toString()).commit();
    }
}
