package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;

/**
 * Text, optional icon and action of one button of a PlayerControlBar.
 */
public class ControlButton {
    // The icon is drawn at this size beside the text, so large art fits the bar.
    private static int iconDp = 24;

    private String text;
    private Drawable icon;
    private Listener listener;

    public interface Listener {
        void onClick();
    }

    public ControlButton(String text, Drawable icon, Listener listener) {
        this.text = text;
        this.icon = icon;
        this.listener = listener;
    }

    public ControlButton(String text, Listener listener) {
        this(text, null, listener);
    }

    void attach(Button button) {
        button.setText(text);

        if (icon != null) {
            // Dp to pixels, e.g. at density 2.0 the icon is 48 by 48 pixels.
            int size = (int) (iconDp * button.getResources().getDisplayMetrics().density);
            icon.setBounds(0, 0, size, size);
            // Compound drawables are drawn with their own bounds, hence setBounds. The icon sits
            // left of the text.
            button.setCompoundDrawables(icon, null, null, null);
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is required. It runs on every tap.
                listener.onClick();
            }
        });
    }
}
