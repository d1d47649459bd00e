package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

/**
 * A tip with two buttons: the left one goes to onClick, the right one closes the tip.
 */
public class TwoButtonTipDialog extends BaseTipDialog implements View.OnClickListener {
    protected Button leftButton;
    protected Button rightButton;

    public TwoButtonTipDialog(Activity activity, View view, String title, String message, String leftText, String rightText) throws TipException {
        // The left text goes to the base class's button, which is tipButton.
        super(activity, view, title, message, leftText);

        // The base class made tipButton close the tip; here it goes to onClick so subclasses can
        // act on it.
        leftButton = (Button) view.findViewById(R.id.tipButton);
        // Replaces the base class's close listener on the same button.
        leftButton.setOnClickListener(this);

        // The view must also contain tipRightButton, and tipButton must be a Button.
        rightButton = (Button) view.findViewById(R.id.tipRightButton);
        rightButton.setText(rightText);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * By default the left button only closes the tip. Overrides that act on it decide whether to
     * dismiss.
     */
    @Override
    public void onClick(View v) {
        dismiss();
    }
}
