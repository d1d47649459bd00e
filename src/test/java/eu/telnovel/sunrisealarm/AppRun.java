/*
 * Starts the main activity the way a device would, with the player service bound and native
 * graphics, and reports what it shows. start lets background work settle through Host.idle, then
 * walks the window's views, and those of any showing dialog, with printTexts. It prints the first
 * activity launched and draws the decor view into a PNG. The NATIVE graphics mode is what lets
 * drawing into the bitmap produce real pixels.
 */
package eu.telnovel.sunrisealarm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start: hands the bound PlayerService to the app as the system would, starts
 * the launcher activity, prints the texts the screen shows and what it opened, and writes a
 * screenshot (-Dscreenshot=FILE, default target/screenshot.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    @Test
    public void start() throws Exception {
        Host.bindPlayerService();
        // visible() gives the decor view a real size; Bitmap.createBitmap below throws for a width
        // or height of zero.
        Activity activity = Robolectric.buildActivity(com.dratara.app.MainActivity.class).setup().visible().get();
        // Lets the downloads and looper work posted at startup finish, so the printed texts are
        // the settled ones.
        Host.idle();

        printTexts(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        // Only the first activity the launcher screen started is reported, such as the consent
        // screen on a fresh install.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        if (opened != null) {
            System.out.println("opened: " + opened.getComponent().getClassName());
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The default path is relative to the working directory, and its folder must already
        // exist, or FileOutputStream throws.
        String file = System.getProperty("screenshot", "target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    private static void printTexts(View view) {
        // A view that is not visible hides its whole subtree, so the walk returns before looking
        // at its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Prints the texts in depth-first order, skipping empty ones.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
