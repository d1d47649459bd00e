package unnamed;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Simple message dialogs of the alarm screens.
 */
public class AppDialog {
    /**
     * Builds an AlertDialog; its button has no action of its own, so a tap only closes it.
     */
    public static class DialogBuilder {
        /**
         * Only titles, messages and button texts can be set. Each setter returns this, so calls
         * chain.
         */
        private AlertDialog.Builder builder;

        public DialogBuilder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public DialogBuilder setTitle(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        public DialogBuilder setMessage(int messageId) {
            builder.setMessage(messageId);
            return this;
        }

        public DialogBuilder setMessage(String message) {
            builder.setMessage(message);
            return this;
        }

        public DialogBuilder setPositiveButton(int textId) {
            // A null listener leaves the default: a tap closes the dialog.
            builder.setPositiveButton(textId, null);
            return this;
        }

        public DialogBuilder setNeutralButton(int textId) {
            builder.setNeutralButton(textId, null);
            return this;
        }

        /**
         * Creates and shows in one step. The returned dialog lets the caller close it early.
         */
        public AlertDialog show() {
            return builder.show();
        }
    }
}
