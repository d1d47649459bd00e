// Stand-in for com.afollestad.materialdialogs.MaterialDialog (the material-dialogs library, which
// cannot be had here), under the name the app's code uses. Only the builder calls the app makes; the
// dialog is a plain android.app.AlertDialog.
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MaterialDialog extends AlertDialog {

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    private MaterialDialog(final Builder builder) {
        super(builder.context);
        setTitle(builder.title);
        setMessage(builder.content);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SingleButtonCallback callback = which == BUTTON_POSITIVE ? builder.onPositive
                        : builder.onNegative;
                if (callback != null) {
                    callback.onClick(MaterialDialog.this, which == BUTTON_POSITIVE
                            ? DialogAction.POSITIVE : DialogAction.NEGATIVE);
                }
            }
        };
        // A button is shown only when its text was given.
        if (builder.positiveText != 0) {
            setButton(BUTTON_POSITIVE, builder.context.getText(builder.positiveText), listener);
        }
        if (builder.negativeText != 0) {
            setButton(BUTTON_NEGATIVE, builder.context.getText(builder.negativeText), listener);
        }
    }

    public static class Builder {
        private Context context;
        private CharSequence title;
        private CharSequence content;
        private int positiveText;
        private int negativeText;
        private SingleButtonCallback onPositive;
        private SingleButtonCallback onNegative;

        public Builder(Context context) {
            this.context = context;
        }

        // title
        public Builder a(int title) {
            return a(context.getText(title));
        }

        public Builder a(CharSequence title) {
            this.title = title;
            return this;
        }

        // content
        public Builder b(int content) {
            return b(context.getText(content));
        }

        public Builder b(CharSequence content) {
            this.content = content;
            return this;
        }

        // positive button text
        public Builder d(int positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        // negative button text
        public Builder c(int negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        // on positive
        public Builder a(SingleButtonCallback onPositive) {
            this.onPositive = onPositive;
            return this;
        }

        // on negative
        public Builder b(SingleButtonCallback onNegative) {
            this.onNegative = onNegative;
            return this;
        }

        // build and show
        public MaterialDialog c() {
            MaterialDialog dialog = new MaterialDialog(this);
            dialog.show();
            return dialog;
        }
    }
}
