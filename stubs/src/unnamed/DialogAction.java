// Stand-in for com.afollestad.materialdialogs.DialogAction (the material-dialogs library, which
// cannot be had here), under the name the app's code uses: which button of a MaterialDialog was hit.
package unnamed;

public enum DialogAction {
    POSITIVE, NEGATIVE
}
