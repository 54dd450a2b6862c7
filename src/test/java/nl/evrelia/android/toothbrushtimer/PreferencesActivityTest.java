/*
 * Opens the settings screen by replaying the intent that the main screen's settings button
 * started, then taps list rows and dialog buttons. The tests check the stored preferences and
 * their effect on the main activity, which stays alive throughout. openSettings() must run first,
 * because it sets the main field that later steps use. Helpers and the ringtone recorder come from
 * ActMainActivityTest.
 */
package nl.evrelia.android.toothbrushtimer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static nl.evrelia.android.toothbrushtimer.ActMainActivityTest.hearRingtones;
import static nl.evrelia.android.toothbrushtimer.ActMainActivityTest.prefs;
import static nl.evrelia.android.toothbrushtimer.ActMainActivityTest.smiley;
import static nl.evrelia.android.toothbrushtimer.ActMainActivityTest.sounds;
import static nl.evrelia.android.toothbrushtimer.ActMainActivityTest.start;
import static nl.evrelia.android.toothbrushtimer.ActMainActivityTest.tap;
import static nl.evrelia.android.toothbrushtimer.ActMainActivityTest.waitSeconds;
import static nl.evrelia.android.toothbrushtimer.Launcher.launch;
import static nl.evrelia.android.toothbrushtimer.Launcher.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "nl.evrelia.android.toothbrushtimer")
public class PreferencesActivityTest {

    /**
     * Null until openSettings() runs; it keeps the main screen reachable so the tests can check
     * that changed settings take effect there.
     */
    private ActMainActivity main;

    /** Starts the app and opens the settings as the main screen's settings button does. */
    private PreferencesActivity openSettings() {
        main = launch().get();
        tap(main, R.id.button_settings);
        // Building the settings activity from the recorded intent checks that the button's intent
        // alone opens the settings.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
    }

    /** Taps a setting in the list, as a user does, and returns the dialog it opens. */
    private static AlertDialog tapSetting(PreferencesActivity settings, int position) {
        // The positions follow the getPreference order checked in settingsListTheThreeSettings: 0
        // is the goal, 1 the sound and 2 the smiley style. A zero wait lets the opened dialog
        // appear.
        settings.getPreferenceScreen().onItemClick(null, null, position, 0);
        waitSeconds(0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String preview(AlertDialog dialog) {
        return Launcher.smiley(dialog.findViewById(R.id.prefTypePreview));
    }

    @Test
    public void settingsListTheThreeSettings() {
        PreferenceScreen screen = openSettings().getPreferenceScreen();
        assertEquals(3, screen.getPreferenceCount());
        assertEquals("duration", screen.getPreference(0).getKey());
        assertEquals("soundProgress", screen.getPreference(1).getKey());
        assertEquals("smileType", screen.getPreference(2).getKey());
    }

    @Test
    public void shorterGoalAppliesAtOnce() {
        AlertDialog goals = tapSetting(openSettings(), 0);
        // The first goal entry is stored as the string "60". The already running main screen picks
        // it up: from 0.5 s, waiting 59 s shows "0:59", and one more second reaches the goal.
        goals.getListView().performItemClick(null, 0, 0);
        waitSeconds(0);
        assertEquals("60", prefs().getString("duration", null));

        start(main);
        waitSeconds(59);
        assertEquals("0:59", text(main, R.id.timer));
        waitSeconds(1);
        assertEquals(main.getString(R.string.done), text(main, R.id.result));
    }

    @Test
    public void smileyStyleDialogCyclesAndStoresOnOk() {
        prefs().edit().putString("smileType", "e").commit();
        PreferencesActivity settings = openSettings();
        AlertDialog dialog = tapSetting(settings, 2);
        assertEquals("smile_e_0", preview(dialog));
        int[] buttons = {R.id.btn_next, R.id.btn_next, R.id.btn_next, R.id.btn_prev, R.id.btn_prev};
        // Starting from e, next gives f, then wraps to a, then b; prev goes back to a and wraps to
        // f. The styles therefore cycle a to f at both ends.
        String shown = "fabaf";
        for (int i = 0; i < buttons.length; i++) {
            dialog.findViewById(buttons[i]).performClick();
            assertEquals("smile_" + shown.charAt(i) + "_0", preview(dialog));
        }
        // Cancel leaves the stored e. Reopening previews e again, not the last letter cycled to.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitSeconds(0);
        assertEquals("e", prefs().getString("smileType", null));

        dialog = tapSetting(settings, 2);
        assertEquals("smile_e_0", preview(dialog));
        dialog.findViewById(R.id.btn_next).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitSeconds(0);
        // OK stores the previewed letter, and the main screen's smiley switches to it without a
        // restart.
        assertEquals("f", prefs().getString("smileType", null));
        assertEquals("smile_f_0", smiley(main));
    }

    @Test
    public void chosenSoundIsStoredAndPlayed() {
        // This class has no @Before, so the player recorder is installed here before launch.
        hearRingtones();
        PreferencesActivity settings = openSettings();
        tapSetting(settings, 1);
        ShadowActivity.IntentForResult picker =
                shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        // The picker's answer is fed back as a RESULT_OK with the picked URI, and the preference
        // stores the URI's string form.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        assertEquals(sound.toString(), prefs().getString("soundProgress", null));

        start(main);
        waitSeconds(30);
        // With that sound set, the first quarter change at 30.5 s plays exactly once.
        assertEquals(1, sounds());
    }
}
