/*
 * Robolectric tests that drive the main timer screen by tapping its views and advancing the
 * simulated main looper. Each test then reads back the timer text, the smiley's drawable name, the
 * keep-screen-on flag, the stored preferences and the recorded media players. Time moves only
 * through idleMainLooper, so the order of taps and waits sets every expected value. The static
 * helpers are also imported by PreferencesActivityTest. The players list is shared static state,
 * so it must be reset before each test.
 */
package nl.evrelia.android.toothbrushtimer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static nl.evrelia.android.toothbrushtimer.Launcher.launch;
import static nl.evrelia.android.toothbrushtimer.Launcher.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "nl.evrelia.android.toothbrushtimer")
public class ActMainActivityTest {

    /** Media players that were given a sound, as a ringtone's are. */
    static final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        hearRingtones();
    }

    static void hearRingtones() {
        players.clear();
        // Gives every data source a 500 ms duration with no preparation delay, so a sound URI the
        // app sets can be played under the simulated clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Records each player as soon as it is created, before any source is set; sounds() later
        // filters these down to the ones that received a sound.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    static String smiley(ActMainActivity main) {
        return Launcher.smiley(main.findViewById(R.id.smiley));
    }

    static long sounds() {
        return players.stream().filter(p -> p.getDataSource() != null).count();
    }

    static void tap(ActMainActivity main, int id) {
        main.findViewById(id).performClick();
    }

    /** Taps Start and waits half a second, so later whole-second waits end mid-second. */
    static void start(ActMainActivity main) {
        tap(main, R.id.btnStart);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    static void waitSeconds(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    static boolean screenKeptOn(ActMainActivity main) {
        return (main.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * The default style is a, and quarter 0 is shown before the timer runs.
     */
    @Test
    public void startShowsZeroAndDefaultSmiley() {
        ActMainActivity main = launch().get();
        assertEquals("0:00", text(main, R.id.timer));
        assertEquals("smile_a_0", smiley(main));
    }

    /**
     * A back press must neither dismiss the notice nor load the ad. Only the neutral button does
     * both, and it persists a flag so that a second launch shows no new dialog and loads the ad at
     * once.
     */
    @Test
    public void cookieNoticeComesOnceAndOkLoadsTheAd() {
        ActMainActivity main = launch().get();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        notice.onBackPressed();
        assertTrue(notice.isShowing());
        assertEquals("", text(main, R.id.ad_top_banner_on_mainscreen));

        notice.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // A zero wait runs the main-looper tasks that are already due, without moving the clock.
        waitSeconds(0);
        assertTrue(main.getSharedPreferences("localPreferences", Context.MODE_PRIVATE)
                .getBoolean("COOKIE_MSG_SHOWN", false));
        assertEquals("Ad", text(main, R.id.ad_top_banner_on_mainscreen));

        ActMainActivity later = launch().get();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Ad", text(later, R.id.ad_top_banner_on_mainscreen));
    }

    @Test
    public void startCountsUpThroughTheQuarters() {
        ActMainActivity main = launch().get();
        start(main);
        waitSeconds(10);
        // A second Start tap while running must not reset or speed up the count. From 10.5 s,
        // waiting 19 s gives 29.5 s, which shows "0:29" and quarter 1; the next second gives 30.5
        // s, shown as "0:30" and quarter 2; the 60.5 s and 90.5 s steps give quarters 3 and 4.
        tap(main, R.id.btnStart);
        assertTrue(screenKeptOn(main));
        String[][] steps = {{"19", "0:29", "smile_a_1"}, {"1", "0:30", "smile_a_2"},
                {"30", "1:00", "smile_a_3"}, {"30", "1:30", "smile_a_4"}};
        for (String[] step : steps) {
            waitSeconds(Integer.parseInt(step[0]));
            assertEquals(step[1], text(main, R.id.timer));
            assertEquals(step[2], smiley(main));
        }
    }

    @Test
    public void timerStopsAtTheGoal() {
        ActMainActivity main = launch().get();
        start(main);
        // The default goal is 120 s. At 119.5 s there is no result yet; at 120.5 s the timer text
        // is cleared, the done text appears, the smiley returns to quarter 0 and the
        // keep-screen-on flag is dropped.
        waitSeconds(119);
        assertEquals("", text(main, R.id.result));
        waitSeconds(1);
        assertEquals("", text(main, R.id.timer));
        assertEquals(main.getString(R.string.done), text(main, R.id.result));
        assertEquals("smile_a_0", smiley(main));
        assertFalse(screenKeptOn(main));
    }

    @Test
    public void stopPausesAndThenResets() {
        ActMainActivity main = launch().get();
        start(main);
        waitSeconds(40);
        // The first Stop pauses at 0:40 while time passes, and Start resumes from there. Two Stops
        // in a row pause and then reset to 0:00.
        tap(main, R.id.btnStop);
        waitSeconds(20);
        assertEquals("0:40", text(main, R.id.timer));
        tap(main, R.id.btnStart);
        waitSeconds(5);
        assertEquals("0:45", text(main, R.id.timer));
        tap(main, R.id.btnStop);
        tap(main, R.id.btnStop);
        assertEquals("0:00", text(main, R.id.timer));
        assertEquals("smile_a_0", smiley(main));
    }

    @Test
    public void soundPlaysAtQuarterChangesAndGoalOnly() {
        prefs().edit().putString("soundProgress", "content://media/internal/audio/media/7")
                .commit();
        ActMainActivity main = launch().get();
        start(main);
        waitSeconds(29);
        assertEquals(0, sounds());
        for (int change = 1; change <= 4; change++) {
            waitSeconds(30);
            // Sounds come at 30, 60, 90 and the 120 s goal. The waits end at 59.5, 89.5, 119.5 and
            // 149.5 s, giving counts 1 to 4, and no sound is heard at 29.5 s.
            assertEquals(change, sounds());
        }
        tap(main, R.id.btnStop);
        assertEquals("0:00", text(main, R.id.timer));

        // With the setting emptied, the 0:30 quarter change still shows smile_a_2, but no further
        // player receives a source.
        prefs().edit().putString("soundProgress", "").commit();
        start(main);
        waitSeconds(30);
        assertEquals("0:30", text(main, R.id.timer));
        assertEquals("smile_a_2", smiley(main));
        assertEquals(4, sounds());
    }

    @Test
    public void runningTimerSurvivesRecreation() {
        ActivityController<ActMainActivity> controller = launch();
        ActMainActivity old = controller.get();
        start(old);
        waitSeconds(40);
        // After recreation the new instance continues from 40.5 s to 45.5 s without a new Start.
        // By then the first recorded player has been released (END state).
        ActMainActivity main = controller.recreate().get();
        waitSeconds(5);
        assertEquals("0:45", text(main, R.id.timer));
        assertEquals("smile_a_2", smiley(main));
        assertTrue(screenKeptOn(main));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // Only the live instance reacts to the style change; the destroyed one keeps its old
        // drawable.
        prefs().edit().putString("smileType", "b").commit();
        assertEquals("smile_b_2", smiley(main));
        assertEquals("smile_a_2", smiley(old));
    }

    @Test
    public void settingsButtonAndMenuOpenSettings() {
        ActMainActivity main = launch().get();
        tap(main, R.id.button_settings);
        assertEquals(PreferencesActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity consumes each intent, so this second assertion checks the intent
        // started by the menu item.
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        assertEquals(PreferencesActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
