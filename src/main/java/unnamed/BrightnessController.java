/*
 * Sets a window's brightness to a stored night value and can later put back the brightness it read
 * on construction. The constructor captures the current brightness first, then applies the saved
 * "nightModeBrightness", using the captured value when nothing is saved. setNightBrightness
 * applies a new value and persists it.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.provider.Settings.SettingNotFoundException;
import android.provider.Settings.System;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

public class BrightnessController {

    private SharedPreferences preferences;
    private Window window;
    private float systemBrightness;
    private float nightBrightness;

    private static String tag = "ChangeBrightnessGesture";
    private ContentResolver contentResolver;


    public BrightnessController(SharedPreferences preferences, Window window, ContentResolver contentResolver) {
        this.preferences = preferences;
        this.window = window;
        this.contentResolver = contentResolver;

        systemBrightness = readSystemBrightness();
        nightBrightness = preferences.getFloat("nightModeBrightness", systemBrightness );
        Log.d(tag, "systembrightness: " + systemBrightness);

        LayoutParams layoutParams = window.getAttributes();
        layoutParams.screenBrightness = nightBrightness;
        window.setAttributes(layoutParams);
    }


    /**
     * A negative window value means the window follows the system setting, so the 0 to 255 system
     * value is read and scaled instead; 128 gives about 0.50. If the setting is missing, the
     * negative value is returned.
     */
    private float readSystemBrightness() {
        // Returns the system brightness in decimal value
        float systemBrightness = window.getAttributes().screenBrightness;

        if(systemBrightness < 0.0) {
            try {
                systemBrightness = (float) (System.getInt(contentResolver, System.SCREEN_BRIGHTNESS) / 255.0);
            } catch(SettingNotFoundException e) {
                e.printStackTrace();
            }
        }

        return systemBrightness;
    }

    public void setNightBrightness(float brightness) {
        LayoutParams layoutParams = window.getAttributes();
        layoutParams.screenBrightness = brightness;
        window.setAttributes(layoutParams);

        nightBrightness = brightness;
        preferences.edit().putFloat("nightModeBrightness", nightBrightness).commit();
    }

    /**
     * Writes back the value captured in the constructor; the night brightness stays saved for next
     * time.
     */
    public void restoreSystemBrightness() {
        LayoutParams attributes = window.getAttributes();
        attributes.screenBrightness = systemBrightness;
        window.setAttributes(attributes);

        Log.d(tag, "systembrightness restore: " + systemBrightness);

    }
}
