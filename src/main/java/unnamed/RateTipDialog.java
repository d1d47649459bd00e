/*
 * Runs a two-step rating prompt in a two-button tip dialog. The first click records whether the
 * user likes the app and relabels the buttons. The second click opens the store page, opens a
 * feedback mail chooser, or just closes the dialog. onClick moves choice through the enum, and
 * updateTexts acts on the new state.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

public class RateTipDialog extends TwoButtonTipDialog {

    enum Choice {
        NO_CHOICE,
        LOVE_IT,
        COULD_BE_BETTER,
        RATE,
        SEND_FEEDBACK,
        NOT_NOW
    }

    /**
     * NO_CHOICE until the first click; LOVE_IT and COULD_BE_BETTER are the middle states, and the
     * other three close the dialog.
     */
    private Choice choice = Choice.NO_CHOICE;


    public RateTipDialog(Activity activity) throws TipException {
        super(activity, createView(activity), activity.getString(R.string.rateTip_title1), "", activity.getString(R.string.rateTip_leftbtn1), activity.getString(R.string.rateTip_rightbtn1));

        // Routes right-button clicks to onClick so both steps of the prompt can react to that
        // button.
        this.rightButton.setOnClickListener(this);
    }

    private static View createView(Activity activity) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        return layoutInflater.inflate(R.layout.tip_rate, null);
    }

    @Override
    public void onClick(View v) {
        // On the first click, left means LOVE_IT and right means COULD_BE_BETTER. On the second
        // click, right means NOT_NOW, and left means RATE after LOVE_IT or SEND_FEEDBACK after
        // COULD_BE_BETTER.
        if(this.choice == Choice.NO_CHOICE)
            this.choice = (v == this.leftButton) ? Choice.LOVE_IT : Choice.COULD_BE_BETTER;
        else
            if(v == rightButton) {
                this.choice = Choice.NOT_NOW;
                 } else {
                this.choice = (this.choice == Choice.LOVE_IT) ? Choice.RATE : Choice.SEND_FEEDBACK;
            }

        updateTexts();
    }

    private void updateTexts() {
        if(choice == Choice.LOVE_IT) {
            this.setTitle( activity.getString( R.string.rateTip_title2) );
            leftButton.setText( activity.getString( R.string.rateTip_leftbtn2) );
            rightButton.setText( activity.getString( R.string.rateTip_rightbtn2) );
        } else if(choice == Choice.COULD_BE_BETTER) {
            this.setTitle( activity.getString( R.string.rateTip_title3) );
            leftButton.setText( activity.getString( R.string.rateTip_leftbtn3) );
            rightButton.setText( activity.getString( R.string.rateTip_rightbtn3) );
        } else if(choice == Choice.NOT_NOW) {
            this.dismiss();
        } else if(choice == Choice.RATE) {
            openMarket();
            this.dismiss();
        } else if(choice == Choice.SEND_FEEDBACK) {
            sendFeedback();
            this.dismiss();
        }
    }

    /**
     * An ActivityNotFoundException is only printed, and updateTexts still dismisses the dialog
     * afterwards.
     */
    private void openMarket() {
        // Uses the market scheme; without an app that handles it, nothing opens.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The chooser lets the user pick a mail app; the body starts empty, and the subject is the app
     * name plus a fixed suffix.
     */
    private void sendFeedback() {
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","feedback@app.example", null));
        i.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " (Android): Feedback");
        i.putExtra(Intent.EXTRA_TEXT, "");

        activity.startActivity(Intent.createChooser(i,activity.getString(R.string.rateTip_sendEmail)));
    }

}
