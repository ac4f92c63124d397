/*
 * Startup screen that reads the app's version name and fetches the status page at APP.online on a
 * background thread. It then starts the chosen screen and finishes itself, so Back does not return
 * here.
 */
package com.gallaza.moulinrouge;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.gallaza.moulinrouge.app.Main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the server's status page: ONLINE (or no answer) opens Main, any other reply opens Repair
 * with that reply as its message.
 */
public class StartMain extends Activity {

	public static String version;
	private Activity m_activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_activity = this;
		try {
			// If the package lookup fails, version stays null.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		new Connection().execute("");
	}

	private class Connection extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... args) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(APP.online).openConnection();
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				String webPage = "", data;
				// readLine drops line ends and the lines are joined with nothing between them. A
				// reply of "ONLINE" plus a newline still matches exactly; one with surrounding
				// spaces does not.
				while ((data = reader.readLine()) != null) {
					webPage += data;
				}
				reader.close();
				conn.disconnect();
				return webPage;
			} catch (Exception e) {
				return null;
			}
		}

		protected void onPostExecute(String result) {
			Intent intent;
			if (result == null || result.contentEquals("ONLINE")) {
				intent = new Intent(m_activity, Main.class);
			} else {
				intent = new Intent(m_activity, Repair.class);
				intent.putExtra("message", result);
			}
			startActivity(intent);
			// Finishing after the start keeps this screen off the back stack on both routes.
			finish();
		}
	}
}
