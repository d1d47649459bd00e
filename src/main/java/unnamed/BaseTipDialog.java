package unnamed;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A tip laid over the bottom of the activity's own content (not a window of its own), so the
 * activity can hand touches on it through; one tip per activity at a time.
 */
public class BaseTipDialog {
    // The tip showing in each activity; weak keys so a finished activity is not kept alive.
    private static Map<Activity, BaseTipDialog> shownTips = new WeakHashMap<Activity, BaseTipDialog>();

    protected Activity activity;
    private View view;
    private TextView titleView;

    public static class TipException extends Exception {
        public TipException(String message) {
            super(message);
        }
    }

    public BaseTipDialog(Activity activity, View view, String title, String message, String buttonText) throws TipException {
        // A second tip in the same activity is refused before its view is touched.
        if (isShowing(activity)) {
            throw new TipException("a tip already shows in " + activity.getClass().getSimpleName());
        }

        this.activity = activity;
        this.view = view;

        // The view must contain tipTitle, tipMessage and tipButton.
        titleView = (TextView) view.findViewById(R.id.tipTitle);
        titleView.setText(title);
        ((TextView) view.findViewById(R.id.tipMessage)).setText(message);

        TextView button = (TextView) view.findViewById(R.id.tipButton);
        button.setText(buttonText);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * True while a tip shows in this activity.
     */
    public static boolean isShowing(Activity activity) {
        // A tip counts from show() until its dismiss().
        return shownTips.containsKey(activity);
    }

    public void show() {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        // Full width and its own height, pinned to the bottom. Added last, it is drawn above the
        // content.
        content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        shownTips.put(activity, this);
    }

    public void dismiss() {
        // Safe to call twice: a view without a parent is left alone.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // Only this tip's own entry is cleared.
        if (shownTips.get(activity) == this) {
            shownTips.remove(activity);
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Gives callers the tip's view, the one show() adds to the content.
     */
    public View getView() {
        return view;
    }
}
