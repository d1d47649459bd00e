// Stand-in for com.afollestad.materialdialogs.DialogAction (the material-dialogs library, which
// cannot be had here): which button of a MaterialDialog was hit.
package com.afollestad.materialdialogs;

public enum DialogAction {
    /**
     * Lacks the library's NEUTRAL.
     */
    POSITIVE, NEGATIVE
}
