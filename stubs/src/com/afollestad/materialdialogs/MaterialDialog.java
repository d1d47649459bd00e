// Stand-in for com.afollestad.materialdialogs.MaterialDialog (the material-dialogs library, which
// cannot be had here: it needs the support libraries). Only the builder calls the app makes; the
// dialog is a plain android.app.AlertDialog.
package com.afollestad.materialdialogs;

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
                // Any button but the positive one is reported as NEGATIVE, while the library's
                // DialogAction also has NEUTRAL, which this stub never gives.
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

        public Builder title(int title) {
            return title(context.getText(title));
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder content(int content) {
            return content(context.getText(content));
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        /**
         * Takes only a string resource id, where 0 leaves the button out, while the library's
         * Builder also accepts the button text itself as a CharSequence.
         */
        public Builder positiveText(int positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder negativeText(int negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public Builder onPositive(SingleButtonCallback onPositive) {
            this.onPositive = onPositive;
            return this;
        }

        public Builder onNegative(SingleButtonCallback onNegative) {
            this.onNegative = onNegative;
            return this;
        }

        public MaterialDialog show() {
            MaterialDialog dialog = new MaterialDialog(this);
            dialog.show();
            return dialog;
        }
    }
}
