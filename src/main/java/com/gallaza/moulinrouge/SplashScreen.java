/*
 * Shows the splash layout for 1500 ms, then opens StartMain.
 */
package com.gallaza.moulinrouge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class SplashScreen extends Activity {

	private Activity m_activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_splashscreen);

		m_activity = this;

		// finish() removes the splash from the back stack, so Back from StartMain does not return
		// here.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(m_activity, StartMain.class);
				startActivity(intent);
				finish();
			}
		}, 1500);
	}
}
