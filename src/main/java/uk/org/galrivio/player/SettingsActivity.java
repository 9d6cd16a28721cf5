/*
 * Shows the preference screen from R.xml.preferences and listens for changes only while resumed.
 * Any change, whatever its key, reapplies every setting through XmdsSettings.applySettings.
 */
package uk.org.galrivio.player;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.signage.player.R;

import uk.org.galrivio.xmds.XmdsSettings;

/**
 * The settings screen; each saved change is put into effect at once.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so the listener never outlives the visible
        // screen.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause, mirroring registration after super.onResume.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // The key is ignored and everything is reapplied; true is passed here, where the startup
        // paths pass false.
        XmdsSettings.applySettings(prefs, this, true);
    }
}
