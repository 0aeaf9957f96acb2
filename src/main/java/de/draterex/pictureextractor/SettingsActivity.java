package de.draterex.pictureextractor;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Lets the user set the preferences that the search and the save read.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
