/*
 * Hosts a preference screen built from root_preferences and marks the app as in settings mode
 * while the screen is visible.
 */
package com.example.appgt85;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Settings: first_number, second_number, link (a linkMode integer as a string) and otchet.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_settings);
        // After a recreation the fragment manager restores the fragment itself, so adding it only
        // on a fresh start avoids a second copy.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // SMS are ignored while the settings are open.
        MainActivity.MODE_WORK = MainActivity.MODE.MODE_SETTING;
    }

    /**
     * Public and static, so the fragment manager can recreate it without an outer instance.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
        }
    }
}
