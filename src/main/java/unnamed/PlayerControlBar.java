package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Fills a control_bar layout: a title between a left and a right button.
 */
public class PlayerControlBar {
    /**
     * The bar must contain controlBarTitle, controlBarLeft and controlBarRight. Both buttons are
     * required.
     */
    public PlayerControlBar(View bar, String title, ControlButton left, ControlButton right) {
        ((TextView) bar.findViewById(R.id.controlBarTitle)).setText(title);
        left.attach((Button) bar.findViewById(R.id.controlBarLeft));
        right.attach((Button) bar.findViewById(R.id.controlBarRight));
    }
}
