/*
 * Opens an empty AddAlarmActivity and presses save with no sound chosen, expecting an error dialog
 * instead of a saved alarm. The dialog carries the add-alarm error title and the missing-stream
 * message followed by a newline. The activity stays open and nothing is stored. The dialog's
 * neutral button closes it once the main looper has run.
 */
package unnamed;

import android.app.AlertDialog;
import android.preference.PreferenceManager;

import eu.telnovel.sunrisealarm.AddAlarmActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddAlarmErrorTest {

    @Test
    public void savingWithoutASoundShowsTheErrorDialog() throws Exception {
        AddAlarmActivity activity = Robolectric.buildActivity(AddAlarmActivity.class).setup().get();

        activity.findViewById(R.id.actionBar).findViewById(R.id.controlBarRight).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.error_adding_alarm), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.error_select_wakeup_stream) + "\n", shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
        assertEquals(0, AlarmScheduler.getAlarms(PreferenceManager.getDefaultSharedPreferences(activity), true).length());

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }
}
