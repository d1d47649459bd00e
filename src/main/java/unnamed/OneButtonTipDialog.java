/*
 * Builds a tip dialog with a single close button from the tip_onebutton layout, passing the view,
 * title and message to BaseTipDialog.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public class OneButtonTipDialog extends BaseTipDialog {
    public OneButtonTipDialog(Activity activity, String title, String message) throws TipException {
        super(activity, createView(activity), title, message, activity.getString(R.string.general_close));
    }

    /**
     * Static because it runs inside the super call, before the instance exists.
     */
    private static View createView(Activity activity) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        return layoutInflater.inflate(R.layout.tip_onebutton, null);
    }
}
