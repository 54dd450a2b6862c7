/*
 * Runs a brushing timer screen: Start begins or resumes counting, Stop first pauses and then
 * resets, and a face image steps through stages as each quarter of the goal duration passes.
 * Elapsed time is kept as timeAddMillis from finished runs plus the live span since timeStart,
 * which is zero while paused. A Handler reruns displayTimer about once per second, and
 * displayTimer redraws the text and face, plays the chosen progress sound on stage changes and
 * stops the timer at the goal. Timer state survives recreation through the saved Bundle, and
 * settings edits are picked up through the preference listener.
 */
package nl.evrelia.android.toothbrushtimer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ActMainActivity extends Activity implements
        View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    TextView timeTextView;
    TextView resultTextView;
    ImageView smiley;

    private String smileType;

    // Need handler for callbacks to the UI thread
    private Handler handler = new Handler();

    private Resources res = null;

    /**
     * Wall-clock start of the current running span in milliseconds, or 0 when no span is running;
     * it is saved as an absolute time, so time spent while the activity is recreated still counts.
     */
    private long timeStart = 0;
    private final String KEY_TIME_START = "timeStart";

    /**
     * Milliseconds gathered from earlier runs before the last pause.
     */
    private long timeAddMillis = 0;
    private final String KEY_TIME_ADD_MILLIS = "timeAddMillis";

    private boolean timeIsRunning;
    private final String KEY_TIME_IS_RUNNING = "timeIsRunning";

    /**
     * Goal in seconds, compared against whole elapsed seconds.
     */
    private long timeGoal = 0;

    /**
     * 0 when idle or finished, otherwise 1 to 4 for the quarter of the goal reached; it is kept
     * across calls so displayTimer can tell when the stage changes.
     */
    private int timeQuarter = 0;
    private final String KEY_TIME_QUARTER = "timeQuarter";

    private String soundProgress;

    private MediaPlayer mp = new MediaPlayer();

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        handler.removeCallbacks(mUpdateTimeTask);

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        timeGoal = getDuration(prefs);
        soundProgress = prefs.getString("soundProgress", null);
        smileType = prefs.getString("smileType", "a");

        // Listen for preference changes
        prefs.registerOnSharedPreferenceChangeListener(this);

        setContentView(R.layout.act_main);
        timeTextView = (TextView) findViewById(R.id.timer);
        resultTextView = (TextView) findViewById(R.id.result);
        smiley = (ImageView) findViewById(R.id.smiley);

        if (savedInstanceState != null) {
            timeStart = savedInstanceState.getLong(KEY_TIME_START);
            timeAddMillis = savedInstanceState.getLong(KEY_TIME_ADD_MILLIS);
            timeIsRunning = savedInstanceState.getBoolean(KEY_TIME_IS_RUNNING);
            timeQuarter = savedInstanceState.getInt(KEY_TIME_QUARTER);
            // timeStart was restored above, so the live span resumes from the saved wall-clock
            // start.
            if (timeIsRunning) {
                startTimer();
            }
        }

        super.onCreate(savedInstanceState);

        displayTimer();

        findViewById(R.id.btnStart).setOnClickListener(this);
        findViewById(R.id.btnStop).setOnClickListener(this);
        findViewById(R.id.button_settings)
                .setOnClickListener(this);

        // The ad banner loads here only once the notice has been accepted; before that, it is
        // loaded from the dialog's Ok handler in onStart.
        SharedPreferences settings = getSharedPreferences("localPreferences", MODE_PRIVATE);
        boolean showAds = settings.getBoolean("COOKIE_MSG_SHOWN", false);

        if (showAds) {
            loadAd();
        }

    }

    private void loadAd() {
        AdView adView = (AdView) findViewById(R.id.ad_top_banner_on_mainscreen);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Duration is stored as a string of seconds with 120 as default; a value that is not an
     * integer makes parseInt throw NumberFormatException.
     */
    private long getDuration(SharedPreferences prefs) {
        String durationString = prefs.getString("duration", "120");
        return Integer.parseInt(durationString);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.act_main, menu);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        outState.putLong(KEY_TIME_START, timeStart);
        outState.putLong(KEY_TIME_ADD_MILLIS, timeAddMillis);
        outState.putBoolean(KEY_TIME_IS_RUNNING, timeIsRunning);
        outState.putInt(KEY_TIME_QUARTER, timeQuarter);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        final SharedPreferences settings = getSharedPreferences(
                "localPreferences", MODE_PRIVATE);
        boolean cookieMsgShown = settings.getBoolean("COOKIE_MSG_SHOWN", false);

        // The dialog cannot be cancelled, so it stays until Ok stores the flag and loads the ad;
        // the message view is fetched after show() so its Linkify links become clickable.
        if (!cookieMsgShown) {

            SpannableString msg = new SpannableString(getResources().getText(R.string.cookie_compliance));
            Linkify.addLinks(msg, Linkify.ALL);

            TextView message = (TextView) new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.cookie_compliance_title))
                    .setMessage(msg)
                    .setNeutralButton(
                            "Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    settings.edit()
                                            .putBoolean("COOKIE_MSG_SHOWN", true)
                                            .commit();
                                    loadAd();
                                }
                            }).setCancelable(false).show()
                    .findViewById(android.R.id.message);

            message.setMovementMethod(LinkMovementMethod.getInstance());


        }
    }

    public long displayTimer() {

        long elapseTime;

        // The live span only counts while timeStart is set. Example: 95,400 ms gives 95 seconds,
        // shown as 1:35.
        elapseTime = timeAddMillis
                + (timeStart == 0 ? 0 : System.currentTimeMillis() - timeStart);

        // Format the seconds into minutes and seconds.
        int allSeconds = (int) (elapseTime / 1000);
        int timeMin = allSeconds / 60;
        int timeSec = allSeconds % 60;

        // Update the TextView
        timeTextView.setText("" + timeMin + ":" + (timeSec < 10 ? "0" : "")
                + timeSec);

        // update smiley

        int oldtimeQuarter = timeQuarter;

        // With a goal of 120 the bounds are 30, 60 and 90 seconds, so 95 seconds gives stage 4;
        // the bounds use integer division, so a goal of 130 gives 32, 64 and 96.
        if (elapseTime == 0 || allSeconds >= this.timeGoal) {
            timeQuarter = 0;
        } else if (allSeconds < this.timeGoal) {
            if (allSeconds >= (timeGoal / 4 * 3)) {
                timeQuarter = 4;
            } else if (allSeconds >= (timeGoal / 4 * 2)) {
                timeQuarter = 3;
            } else if (allSeconds >= (timeGoal / 4 * 1)) {
                timeQuarter = 2;
            } else {
                timeQuarter = 1;
            }
        }

        if (res == null) {
            res = getResources();
        }

        // Picks a drawable by name, such as smile_a_3 for type a in stage 3.
        smiley.setImageResource(res.getIdentifier("smile_" + smileType + "_"
                + timeQuarter, "drawable", getPackageName()));

        // play sound
        if (oldtimeQuarter != timeQuarter) {
            // sound
            if (timeQuarter != 1) {
                if (soundProgress != null && soundProgress.length() > 0) {
                    Ringtone r = RingtoneManager.getRingtone(this,
                            Uri.parse(soundProgress));
                    r.play();
                }
            }
        }

        // on zero: stop
        if (allSeconds >= timeGoal) {
            stopTimer();
            timeTextView.setText("");
            resultTextView.setText(R.string.done);
        } else {
            resultTextView.setText("");
        }

        return elapseTime;
    }

    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            long elapseTime = displayTimer();

            // Schedule the next update.
            long end = 1000 - (elapseTime % 1000);
            handler.postDelayed(this, end);
        }
    };

    public void startTimer() {
        timeIsRunning = true;

        displayTimer();
        // Remove any existing callbacks
        handler.removeCallbacks(mUpdateTimeTask);

        // Set single update
        handler.postDelayed(mUpdateTimeTask, 100);

        // keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    public void stopTimer() {
        timeIsRunning = false;

        // handler
        handler.removeCallbacks(mUpdateTimeTask);

        // Timer
        if (timeStart != 0) {
            // Folds the running span into the stored total so a later start resumes from it.
            timeAddMillis = timeAddMillis
                    + (System.currentTimeMillis() - timeStart);
        }

        // Zero marks the timer as paused for the elapsed sum in displayTimer.
        timeStart = 0;

        // allow screen to turn off
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    public void onClick(View v) {
        if (v.getId() == R.id.btnStart) {
            // A second Start press while running is ignored so timeStart is not overwritten.
            if (timeIsRunning) {
                return;
            }
            timeStart = System.currentTimeMillis();
            startTimer();

        }

        if (v.getId() == R.id.btnStop) {
            // Stop pauses a running timer; pressed again while paused, it clears all time.
            if (timeIsRunning) {
                stopTimer();
            } else {
                // Clearing timeQuarter before redrawing makes the old and new stage both 0, so the
                // reset plays no sound.
                timeQuarter = 0;
                timeAddMillis = 0;
                timeStart = 0;
                displayTimer();
            }

        }

        if (v.getId() == R.id.button_settings) {
            showSettings();
        }

    }

    private void showSettings() {
        Intent myIntent = new Intent(this, PreferencesActivity.class);
        startActivity(myIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_settings:
                showSettings();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

        // Any change reloads all three settings and redraws, so a new goal or face type shows at
        // once even while paused.
        timeGoal = getDuration(prefs);

        soundProgress = prefs.getString("soundProgress", null);

        smileType = prefs.getString("smileType", "a");

        displayTimer();

    }

    @Override
    protected void onDestroy() {
        // Removes pending ticks so none run after the activity is gone, clears the
        // keep-screen-on flag, stops listening for settings and frees the media player.
        stopTimer();
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .unregisterOnSharedPreferenceChangeListener(this);
        mp.release();
        super.onDestroy();

    }

}
