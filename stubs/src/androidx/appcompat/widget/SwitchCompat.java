// Stand-in for androidx.appcompat.widget.SwitchCompat (the AndroidX appcompat library: an AAR that
// needs its own resources and an AppCompat theme, which this build doesn't have): a plain
// android.widget.Switch usable from layouts.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * Extends Switch; AndroidX's extends CompoundButton.
 */
public class SwitchCompat extends Switch {

    public SwitchCompat(Context context) {
        super(context);
    }

    public SwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
