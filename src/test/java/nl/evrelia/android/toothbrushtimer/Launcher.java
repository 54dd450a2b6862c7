/*
 * Shared test helpers. launch() opens the main activity from the package's launch intent and
 * drives it through setup(), so it starts as it would from the home screen. smiley() maps an
 * ImageView's drawable back to the name of the resource it came from. text() reads any TextView.
 * The start() test only prints the current screen and asserts nothing.
 */
package nl.evrelia.android.toothbrushtimer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android starts a launcher activity and prints what the screen shows. Left out
 * of the normal test run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    static ActivityController<ActMainActivity> launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("nl.evrelia.android.toothbrushtimer");
        // setup() runs the activity through create, start, resume and visible, so the views and
        // the notice dialog exist when this returns.
        return Robolectric.buildActivity(ActMainActivity.class, intent).setup();
    }

    /** The name of the drawable that a smiley view shows, e.g. smile_a_0. */
    static String smiley(ImageView view) {
        // The shadow records the resource id the drawable was loaded from, and that id is turned
        // back into its entry name.
        return view.getResources().getResourceEntryName(
                shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void start() {
        ActMainActivity main = launch().get();
        System.out.println("timer:  " + text(main, R.id.timer));
        System.out.println("result: " + text(main, R.id.result));
        System.out.println("smiley: " + smiley(main.findViewById(R.id.smiley)));
        Dialog notice = ShadowDialog.getLatestDialog();
        // When the notice was already acknowledged or dismissed, no notice line is printed.
        if (notice != null && notice.isShowing()) {
            System.out.println("notice: " + shadowOf((AlertDialog) notice).getTitle() + ": "
                    + shadowOf((AlertDialog) notice).getMessage());
        }
    }
}
