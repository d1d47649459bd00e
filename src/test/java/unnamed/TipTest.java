/*
 * Checks the tip dialogs. The night-mode tip on the main screen is shown once, closed through its
 * own button and counted. The rate tip walks through its pages to either the store page or a
 * feedback mail, and Not now dismisses it. The night tip test goes through MainActivity with real
 * touch events. The rate tip tests build RateTipDialog directly on a bare activity and click its
 * buttons.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dratara.base.gdpr.ConsentActivity;

import eu.telnovel.sunrisealarm.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TipTest {

    /**
     * Sends one touch at the centre of the view through the activity, so it passes the activity's
     * dispatch like a finger would rather than calling the view's click handler. The view must be
     * laid out first, or its location and size are zero.
     */
    private static void touch(Activity activity, View view, int action) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
    }

    @Test
    public void nightTipShowsOnceAndNeverTwice() {
        // Marks consent as given and the release notes as shown before MainActivity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(ConsentActivity.CONSENT_GIVEN_KEY, true).putBoolean("releaseNotesShown_1.0", true).commit();
        Host.bindPlayerService();
        com.dratara.app.MainActivity activity = Robolectric.buildActivity(com.dratara.app.MainActivity.class).setup().visible().get();

        activity.findViewById(R.id.nightmodeBtn).performClick();
        assertTrue(BaseTipDialog.isShowing(activity));
        TextView title = (TextView) activity.findViewById(R.id.tipTitle);
        assertEquals(activity.getString(R.string.tooltip_nightclock_title), title.getText().toString());

        // The night screen hands a touch on the tip to the tip, whose button closes it.
        View close = activity.findViewById(R.id.tipButton);
        shadowOf(Looper.getMainLooper()).idle(); // lays the tip out, so it has a place on screen
        touch(activity, close, MotionEvent.ACTION_DOWN);
        touch(activity, close, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BaseTipDialog.isShowing(activity));
        assertNull(activity.findViewById(R.id.tipTitle));

        // After the tip is gone, a screen tap and a second press of the night-mode button bring no
        // tip back, and the stored show count for its key stays at 1.
        activity.onScreenTapped(null);
        activity.findViewById(R.id.nightmodeBtn).performClick();
        assertFalse(BaseTipDialog.isShowing(activity));
        assertNull(activity.findViewById(R.id.tipTitle));
        assertEquals(1, new TooltipStore(activity.getTooltipPreferences()).getShowCount("tip_nightmode_brightness_color"));
    }

    @Test
    public void loveItThenRateOpensTheMarket() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RateTipDialog tip = new RateTipDialog(activity);
        tip.show();
        assertTrue(BaseTipDialog.isShowing(activity));

        // The first tipButton press, on the opening page, moves to the second page; pressing it
        // again there opens the store page for this package.
        tip.getView().findViewById(R.id.tipButton).performClick();
        assertEquals(activity.getString(R.string.rateTip_title2), ((TextView) tip.getView().findViewById(R.id.tipTitle)).getText().toString());
        tip.getView().findViewById(R.id.tipButton).performClick();

        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());
    }

    @Test
    public void couldBeBetterThenFeedbackOpensMailThenNotNowDismisses() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RateTipDialog tip = new RateTipDialog(activity);
        tip.show();

        // tipRightButton on the opening page goes to the third page. There tipButton opens a
        // chooser wrapping a mailto SENDTO intent, and tipRightButton closes the tip and detaches
        // its view.
        tip.getView().findViewById(R.id.tipRightButton).performClick();
        assertEquals(activity.getString(R.string.rateTip_title3), ((TextView) tip.getView().findViewById(R.id.tipTitle)).getText().toString());
        tip.getView().findViewById(R.id.tipButton).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("feedback@app.example", mail.getData().getSchemeSpecificPart());

        tip.getView().findViewById(R.id.tipRightButton).performClick();
        assertFalse(BaseTipDialog.isShowing(activity));
        assertNull(tip.getView().getParent());
    }
}
