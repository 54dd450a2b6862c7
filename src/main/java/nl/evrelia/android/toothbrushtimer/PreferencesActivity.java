/*
 * Inflates the settings hierarchy from R.xml.preferences once the base activity is created, and
 * adds no behaviour of its own.
 */
package nl.evrelia.android.toothbrushtimer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen: the goal, the progress sound and the smiley style, stored in the default shared
 * preferences that ActMainActivity reads.
 */
public class PreferencesActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

}
