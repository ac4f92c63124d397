/*
 * Holds app-wide state in static fields and gives the screens shared helpers. onCreate fills the
 * server addresses, the preferences and editor, and the saved user, address and delivery charge.
 * The helpers that use editor, online or path depend on it having run first. The list screens send
 * base64Encode output through post and decode reply fields with base64Decode.
 */
package com.gallaza.moulinrouge;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Patterns;
import android.widget.TabHost;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;

import tr.brirovex.classes.AddressItem;
import tr.brirovex.extras.MyTextView;

/**
 * Application: the app-wide state (session, basket, menu settings, music) and the server helpers.
 */
public class APP extends Application {

	public static SharedPreferences myPrefs;
	public static SharedPreferences.Editor editor;

	public static USER main_user;
	public static AddressItem address;
	public static double delivery_charge_amount;

	public static String online, path;
	public static String android_id;

	public static ArrayList<String> parent = new ArrayList<String>();
	public static ArrayList<String> child = new ArrayList<String>();
	public static String basket = "";
	public static int basketCount;
	public static MyTextView basketBadge;
	public static TabHost mTabHost;

	public static double discount_amount, discount_limit, order_limit, extra_amount;
	public static String extra_title = "";
	public static ArrayList<String> no_discount_ids = new ArrayList<String>();

	public static AssetFileDescriptor descriptor;
	public static MediaPlayer player;
	public static boolean musicOn, closeOK;

	@Override
	public void onCreate() {
		super.onCreate();
		online = getString(R.string.online);
		path = getString(R.string.path);
		myPrefs = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
		editor = myPrefs.edit();
		Gson gson = new Gson();
		// Absent keys give a null string, which Gson turns into null, so main_user and address are
		// null when nothing was saved.
		main_user = gson.fromJson(myPrefs.getString("USER", null), USER.class);
		address = gson.fromJson(myPrefs.getString("ADDRESS", null), AddressItem.class);
		// A stored value that does not parse leaves delivery_charge_amount at 0.
		try {
			delivery_charge_amount = Double.parseDouble(myPrefs.getString("CHARGE", "0"));
		} catch (NumberFormatException ex) {
		}
	}

	/**
	 * Toggles the looping music. With no player it builds one from descriptor, which must already
	 * be set, and starts it; with a player it releases it. The resulting musicOn is then saved
	 * under "music" as "true" or "false". If starting throws, the player is released and musicOn
	 * keeps its earlier value.
	 */
	public static void playSound() {
		if (player == null) {
			try {
				player = new MediaPlayer();
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				player.setLooping(true);
				player.prepare();
				player.start();
				musicOn = true;
			} catch (Exception ex) {
				player.release();
				player = null;
			}
		} else {
			player.release();
			player = null;
			musicOn = false;
		}
		editor.putString("music", String.valueOf(musicOn));
		editor.commit();
	}

	public static String base64Decode(String stringBase64) {
		try {
			return new String(android.util.Base64.decode(stringBase64, android.util.Base64.DEFAULT), "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			return "fail";
		}
	}

	public static String base64Encode(String token) {
		if (token == null) return ""; // APP.android_id stays null until Register has run
		try {
			// DEFAULT wraps long output and ends it with a newline, so that newline travels with
			// the encoded value into any form it is put in.
			return android.util.Base64.encodeToString(token.getBytes("UTF-8"), android.util.Base64.DEFAULT);
		} catch (UnsupportedEncodingException ex) {
			return "";
		}
	}

	public static boolean isValidEmail(CharSequence target) {
		return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	/**
	 * POSTs the pairs as a form; returns the reply body, or "fail" when there is no answer.
	 */
	public static String post(List<? extends NameValuePair> pairs, String url) {
		try {
			// Builds an application/x-www-form-urlencoded body: the pairs ("a","x y") and
			// ("b","1&2") become "a=x+y&b=1%262".
			StringBuilder form = new StringBuilder();
			for (NameValuePair pair : pairs) {
				if (form.length() > 0) form.append('&');
				form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = conn.getOutputStream();
			os.write(form.toString().getBytes("UTF-8"));
			os.close();
			// getInputStream throws on an HTTP error status, so an error reply also ends in
			// "fail", the same value as a failed connection.
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = is.read(buffer)) != -1;) body.write(buffer, 0, n);
			is.close();
			return body.toString("UTF-8");
		} catch (Exception ex) {
			return "fail";
		}
	}

	public static String formatFigureTwoPlaces(double value) {
		// Locale.US keeps a dot as the decimal separator whatever the device locale, so 12.5
		// becomes "12.50".
		return String.format(Locale.US, "%.2f", value);
	}
}
