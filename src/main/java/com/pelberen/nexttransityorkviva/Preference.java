package com.pelberen.nexttransityorkviva;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Settings screen. Its check boxes are stored in the default preferences under offlineOnly and
 * wifiOnly, which FragmentNextBus.isConnected reads.
 */
public class Preference extends SherlockPreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

}
