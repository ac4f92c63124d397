package com.gallaza.moulinrouge;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Registers this device's id as APP.android_id, which the server requests carry, then closes.
 */
public class Register extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept only in memory, not in myPrefs, so it is set again each time this activity runs.
		APP.android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		finish();
	}
}
