package com.cyvatro.ilyke;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Lets the user choose the networks on which IlykeParser preloads photos.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defines the checkboxes pref_preload_wifi and pref_preload_3g.
        addPreferencesFromResource(R.xml.preferences);
    }
}
