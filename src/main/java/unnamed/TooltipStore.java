package unnamed;

import android.content.SharedPreferences;

/**
 * Counts how often each tip (or other counted event) was shown, one int per key.
 */
public class TooltipStore {
    private SharedPreferences preferences;

    public TooltipStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public int getShowCount(String key) {
        // A key never counted reads 0.
        return preferences.getInt(key, 0);
    }

    public void incrementShowCount(String key) {
        // commit writes before returning, so the next read sees the new count.
        preferences.edit().putInt(key, getShowCount(key) + 1).commit();
    }
}
