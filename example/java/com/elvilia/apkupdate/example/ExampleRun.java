/*
 * Drives the example app under Robolectric: starts MainActivity with the "game" extra, then every
 * 20 ms idles the main looper, answers the DownloadDialog as the "answer" property says, and
 * prints new dialog text, toasts and the first started activity, taken as the installer. Once the
 * activity finishes or an installer starts, a one-second grace period runs before the loop stops;
 * the hard limit is 60 s. At the end it lists every dialog shown and whether its image loaded.
 * firstView does a depth-first search for the first view of a type, and the tests reuse it.
 */
package com.elvilia.apkupdate.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvilia.apkupdate.DownloadDialog;
import com.elvilia.apkupdate.stubs.FetchingDownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the example app under Robolectric, its Android host here (see README):
 * mvn -B test -Dtest=ExampleRun -Dapkupdate.configUrl=URL [-Dgame=part1] [-Danswer=yes|no]
 * Starts MainActivity, runs the main looper until the app finishes or an installer opens (60 s at most),
 * presses the update dialog's button as the user answers, and prints what the app showed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FetchingDownloadManager.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("game", System.getProperty("game", "part1"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        String dialogText = null;
        Intent installer = null;
        int toasts = 0;
        // end is the hard limit; grace stays at Long.MAX_VALUE until the app is done, so min(end,
        // grace) equals end until then.
        long end = System.currentTimeMillis() + 60000;
        // The 20 ms sleep gives download and image threads time to work; their results reach the
        // main looper and run on the next idle.
        for (long grace = Long.MAX_VALUE; System.currentTimeMillis() < Math.min(end, grace); Thread.sleep(20)) {
            // Queued main-looper tasks run only when idled here, so every posted callback and
            // dialog update happens at this step.
            shadowOf(Looper.getMainLooper()).idle();
            // Only the most recently shown dialog is checked.
            if (ShadowDialog.getLatestDialog() instanceof DownloadDialog dialog && dialog.isShowing()) {
                // The prompt/progress text is the first TextView found, because DownloadDialog
                // adds it before its Buttons, which are TextViews too.
                String text = firstView(dialog.findViewById(android.R.id.content), TextView.class).getText().toString();
                // Prints only when the text changes, since the loop repeats every 20 ms.
                if (!text.equals(dialogText)) {
                    System.out.println("update dialog: " + text);
                }
                dialogText = text;
                // Pressing yes hides both buttons, so once yes is pressed this branch is not
                // entered again.
                if (dialog.btnYes.getVisibility() == View.VISIBLE) {
                    boolean noShown = dialog.btnNo.getVisibility() == View.VISIBLE;
                    // With No hidden (a forced update), yes is pressed whatever "answer" says;
                    // otherwise "answer" defaults to yes, and any value other than "yes" presses
                    // no.
                    boolean yes = !noShown || System.getProperty("answer", "yes").equals("yes");
                    System.out.println("update dialog: no button " + (noShown ? "shown" : "hidden") + "; pressing " + (yes ? "yes" : "no"));
                    (yes ? dialog.btnYes : dialog.btnNo).performClick();
                }
            }
            // The count only grows; comparing it finds new toasts, although only the latest
            // toast's text is printed when several appear in one pass.
            if (toasts < ShadowToast.shownToastCount()) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            // getNextStartedActivity removes the intent from the queue, so the null check makes
            // sure only the first started activity is taken and printed.
            if (installer == null && (installer = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
                System.out.println("installer: " + installer.getAction() + " " + installer.getData() + " " + installer.getType());
            }
            // Sets the grace deadline once, at the first pass where the app is done.
            if (grace == Long.MAX_VALUE && (activity.isFinishing() || installer != null)) {
                grace = System.currentTimeMillis() + 1000;//lets the notice image and last messages arrive
            }
        }
        // Lists every dialog shown during the run, including ones already dismissed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ImageView image = firstView(dialog.findViewById(android.R.id.content), ImageView.class);
            // A null image means the dialog has no ImageView, as with DownloadDialog; a drawable
            // is set only after UpdateDialog's fetch succeeds.
            System.out.println("dialog shown: " + dialog.getClass().getSimpleName()
                    + (image == null ? "" : image.getDrawable() != null ? ", image loaded" : ", no image"));
        }
        System.out.println(activity.isFinishing() || installer != null ? "example done" : "example timed out");
    }

    /**
     * Pre-order depth-first search: returns the view itself if it matches, otherwise the first
     * match among its children in order, or null. A null view also gives null, because isInstance
     * and instanceof are both false for null.
     */
    public static <T extends View> T firstView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = firstView(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
