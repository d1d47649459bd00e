/*
 * Runs a SleepTimer of 20 minutes with 60-second ticks on a plain activity. It advances the main
 * looper's clock to check the minutes shown and the finish callback.
 */
package unnamed;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {
    private boolean finished;

    @Test
    public void countsDownInWholeMinutesAndFinishes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView view = new TextView(activity);
        SleepTimer timer = new SleepTimer(activity, 20 * 60000, 60000, view, "Rain") {
            public void onFinish() {
                finished = true;
            }
        };
        timer.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.sleepTimer_text, "Rain", 20), view.getText().toString());

        // After 5 min 30 s the last tick was at 5 min, so the view shows 15 and
        // millisUntilFinished is about 900,000 rather than 870,000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5 * 60 + 30));
        assertEquals(activity.getString(R.string.sleepTimer_text, "Rain", 15), view.getText().toString());
        assertEquals(15 * 60000, timer.millisUntilFinished, 1000);
        assertFalse(finished);

        // Fifteen more minutes brings the total to 20 min 30 s, past the 20 minutes, so onFinish
        // has set finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertTrue(finished);
    }
}
