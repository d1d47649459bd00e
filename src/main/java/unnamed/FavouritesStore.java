/*
 * Stores favourite stations as a JSON array string in SharedPreferences under "favourites",
 * matching entries by their "id" field. Each call parses a fresh copy, edits it and commits the
 * whole array back. addFavourite checks isFavourite first, so each id is stored at most once.
 */
package unnamed;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavouritesStore {
    private static String favouritesKey = "favourites";

    public static synchronized void addFavourite(SharedPreferences preferences, JSONObject favourite) throws JSONException {
        if(!isFavourite(preferences, favourite)) {
            JSONArray favourites = getFavourites(preferences);
            favourites.put(favourite);

            preferences.edit().putString(favouritesKey, favourites.toString()).commit();
        }
    }

    /**
     * Removes every entry whose "id" equals id, matching by field rather than by position; an
     * entry without "id" makes getInt throw.
     */
    public static synchronized void removeFavourite(SharedPreferences preferences, int id) throws JSONException {
        JSONArray old = getFavourites(preferences);
        JSONArray newFavourites = new JSONArray();
        for(int i = 0; i < old.length(); i++) {
            if(old.getJSONObject(i).getInt("id") != id)
                newFavourites.put(old.getJSONObject(i));
        }

        preferences.edit().putString(favouritesKey, newFavourites.toString()).commit();
    }

    /**
     * Entries that fail to read are skipped. If station itself has no "id", every comparison
     * throws, and the result is false.
     */
    public static synchronized boolean isFavourite(SharedPreferences preferences, JSONObject station) throws JSONException {
        JSONArray favourites = getFavourites(preferences);
        boolean result = false;

        for(int i = 0; i < favourites.length(); i++) {
            try {
                JSONObject favourite = favourites.getJSONObject(i);

                if(favourite.getInt("id") == station.getInt("id") ) {
                    result = true;
                    break;
                }
            } catch(JSONException e) {
                continue;
            }
        }

        return result;
    }

    public static synchronized JSONArray getFavourites(SharedPreferences preferences) throws JSONException {
        return new JSONArray(preferences.getString(favouritesKey, new JSONArray().toString()));
    }
}
