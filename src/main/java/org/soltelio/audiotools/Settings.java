package org.soltelio.audiotools;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The preference screen; values are stored in the default shared preferences under the keys that
 * the activities and views read.
 */
public class Settings extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
