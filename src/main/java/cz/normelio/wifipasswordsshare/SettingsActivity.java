/*
 * Builds its screen from the settings XML resource, and the preference framework saves each edited
 * value itself.
 */
package cz.normelio.wifipasswordsshare;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen, stored in the default shared preferences read by Dispatcher and Synchronizer.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
