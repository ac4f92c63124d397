/*
 * Shows the signed-in user's profile from APP.main_user in locked fields, lets the user switch
 * into an edit mode, pick a title from a popup list and a birth date from a dialog, and sends the
 * changes to the server. The edit button flips the editing flag through updateFields, which locks
 * or unlocks the inputs. The save button copies the inputs into the s_ fields, validates them and
 * starts Connection. Connection checks a status URL, posts the Base64-encoded values, and on an OK
 * reply replaces APP.main_user and stores it as JSON under "USER". Its result string and the
 * server's respPart2 text decide which dialog onPostExecute shows.
 */
package com.gallaza.moulinrouge.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;

import com.google.gson.Gson;
import com.gallaza.moulinrouge.APP;
import com.gallaza.moulinrouge.R;
import com.gallaza.moulinrouge.USER;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.drakeet.materialdialog.MaterialDialog;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.extras.GPSTracker;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TopTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class ProfileSettings extends Activity {

	private Activity m_activity;
	private TransparentProgressDialog pd;
	EditText et_name, et_surname, et_mail, et_tel;
	MyTextView tv_birth, tv_add, tv_edit, tv_login;
	MyTextView tv_title;
	LinearLayout top_left;
	TopTextView tv_baslik;
	private MyTextView tv_change;
	/**
	 * Set from the last "row" element of the server reply. respPart1 is the status compared with
	 * "OK", and respPart2 is the message text shown in the result dialog in both the success and
	 * error cases.
	 */
	private String respPart1, respPart2;
	/**
	 * Snapshot of the inputs, taken when the save button is tapped. checkValidation and Connection
	 * read these fields rather than the views, so the snapshot must be taken first.
	 */
	String s_mail, s_name, s_surname, s_tel, s_birth, s_title;
	/**
	 * Per-field non-blank flags, recomputed on each checkValidation call.
	 */
	boolean c_mail = false, c_name = false, c_surname = false, c_tel = false, c_birth = false, c_title = false, c_valid = false;
	/**
	 * False while the fields are locked. updateFields applies the opposite lock state and only
	 * then flips this flag, so the tv_edit listener sees the value from before the toggle.
	 */
	boolean editing = false;
	/**
	 * Both popup and titleAdapter are created anew on each tap of tv_add. TitleClickListener reads
	 * both, so it depends on that tap having run.
	 */
	private ListPopupWindow popup;
	private ArrayAdapter titleAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_activity = this;
		setContentView(R.layout.a_profile_settings);

		// Shown just before Connection starts and dismissed in onPostExecute.
		pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);

		et_name = (EditText) findViewById(R.id.et_name);
		et_name.setText(APP.main_user.name);

		et_surname = (EditText) findViewById(R.id.et_surname);
		et_surname.setText(APP.main_user.surname);

		et_mail = (EditText) findViewById(R.id.et_mail);
		et_mail.setText(APP.main_user.email);

		et_tel = (EditText) findViewById(R.id.et_tel);
		et_tel.setText(APP.main_user.phone);

		tv_baslik = (TopTextView) findViewById(R.id.tv_baslik);
		tv_baslik.setText(getString(R.string.s_profil_ayarlari));

		tv_title = (MyTextView) findViewById(R.id.tv_title);
		tv_title.setText(APP.main_user.title);

		tv_add = (MyTextView) findViewById(R.id.tv_add);
		// The title can only be changed through this popup. tv_add is visible only in edit mode,
		// so the list can only be opened there.
		tv_add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Builds a new popup anchored under tv_title and fills it from the title string
				// array. TitleClickListener copies the tapped item back into tv_title.
				popup = new ListPopupWindow(m_activity);
				popup.setAnchorView(tv_title);
				popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				popup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NEEDED);

				popup.setOnItemClickListener(new TitleClickListener());

				titleAdapter = new ArrayAdapter(m_activity, R.layout.a_list_item, getResources().getStringArray(R.array.title));

				popup.setAdapter(titleAdapter);
				popup.show();

			}
		});

		tv_edit = (MyTextView) findViewById(R.id.tv_edit);
		tv_edit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// editing still holds the old state here. If it is true, the user is leaving edit
				// mode, so the save and title buttons are hidden and the label returns to
				// s_duzenle. If it is false, both buttons are shown and the label becomes
				// s_vazgec.
				if (editing) {
					tv_edit.setText(getResources().getString(R.string.s_duzenle));
					tv_login.setVisibility(View.GONE);
					tv_add.setVisibility(View.GONE);
				} else {
					tv_edit.setText(getResources().getString(R.string.s_vazgec));
					tv_login.setVisibility(View.VISIBLE);
					tv_add.setVisibility(View.VISIBLE);
				}

				updateFields();
			}
		});

		tv_birth = (MyTextView) findViewById(R.id.tv_birth);
		tv_birth.setText(APP.main_user.birth);
		// tv_birth is a text view, not an EditText, so the date comes only from dateDialog. A tap
		// reaches the dialog only while tv_birth is clickable, which is in edit mode.
		tv_birth.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				dateDialog();
			}
		});

		top_left = (LinearLayout) findViewById(R.id.top_left);
		top_left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		tv_change = (MyTextView) findViewById(R.id.tv_change);
		tv_change.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(m_activity, PasswordChange.class));
			}
		});

		tv_login = (MyTextView) findViewById(R.id.tv_login);
		tv_login.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Copy the current inputs into the s_ fields before checkValidation, which calls
				// trim on each of them.
				s_mail = et_mail.getText().toString();
				s_name = et_name.getText().toString();
				s_surname = et_surname.getText().toString();
				s_tel = et_tel.getText().toString();
				s_birth = tv_birth.getText().toString();
				s_title = tv_title.getText().toString();

				// There are two gates before any network work: every field must be non-blank, and
				// then APP.isValidEmail must accept the mail text. Each failure shows its own
				// MaterialDialog and sends nothing.
				if (checkValidation()) {

					if (APP.isValidEmail(s_mail)) {
						pd.show();
						// doInBackground does not read this string argument.
						new Connection().execute("");
					} else {

						final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
						mMaterialDialog.setTitle(getResources().getString(R.string.s_form_hatasi)).setMessage(getResources().getString(R.string.s_gecerli_mail))
								.setPositiveButton(getResources().getString(R.string.s_kapat), new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mMaterialDialog.dismiss();
									}
								}).setCanceledOnTouchOutside(true).show();

					}

				} else {

					final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
					mMaterialDialog.setTitle(getResources().getString(R.string.s_form_hatasi)).setMessage(getResources().getString(R.string.s_doldur))
							.setPositiveButton(getResources().getString(R.string.s_kapat), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									mMaterialDialog.dismiss();
								}
							}).setCanceledOnTouchOutside(true).show();

				}
			}
		});

		// setOnClickListener makes a view clickable, so these locks have to come after the
		// listeners above are set. Together they put the screen into the read-only state that
		// matches editing == false. tv_birth is locked by clickability alone because it is not an
		// EditText.
		et_name.setClickable(false);
		et_surname.setClickable(false);
		et_mail.setClickable(false);
		et_tel.setClickable(false);
		tv_birth.setClickable(false);

		et_name.setFocusable(false);
		et_surname.setFocusable(false);
		et_mail.setFocusable(false);
		et_tel.setFocusable(false);

		et_name.setFocusableInTouchMode(false);
		et_surname.setFocusableInTouchMode(false);
		et_mail.setFocusableInTouchMode(false);
		et_tel.setFocusableInTouchMode(false);

	}

	/**
	 * Applies the lock state opposite to editing. When editing is true, the four EditTexts lose
	 * clickability and both kinds of focusability, and tv_birth loses clickability. When it is
	 * false, all of these are granted again.
	 */
	protected void updateFields() {

		if (editing) {
			et_name.setClickable(false);
			et_surname.setClickable(false);
			et_mail.setClickable(false);
			et_tel.setClickable(false);
			tv_birth.setClickable(false);

			et_name.setFocusable(false);
			et_surname.setFocusable(false);
			et_mail.setFocusable(false);
			et_tel.setFocusable(false);

			et_name.setFocusableInTouchMode(false);
			et_surname.setFocusableInTouchMode(false);
			et_mail.setFocusableInTouchMode(false);
			et_tel.setFocusableInTouchMode(false);
		} else {
			et_name.setClickable(true);
			et_surname.setClickable(true);
			et_mail.setClickable(true);
			et_tel.setClickable(true);
			tv_birth.setClickable(true);

			et_name.setFocusable(true);
			et_surname.setFocusable(true);
			et_mail.setFocusable(true);
			et_tel.setFocusable(true);

			et_name.setFocusableInTouchMode(true);
			et_surname.setFocusableInTouchMode(true);
			et_mail.setFocusableInTouchMode(true);
			et_tel.setFocusableInTouchMode(true);
		}

		// The flip comes after the views change, so editing matches the state now on screen. The
		// keyboard is hidden whichever way the toggle went.
		editing = !editing;
		hideKeyboard(et_name);

	}

	/**
	 * Trims each snapshot value, so a field holding only spaces counts as empty. For example, a
	 * name of "  " trims to length 0, which leaves c_name false and makes the method return false.
	 * All flags are reset first so no result from an earlier call carries over.
	 */
	public boolean checkValidation() {

		c_birth = false;
		c_mail = false;
		c_name = false;
		c_surname = false;
		c_tel = false;
		c_title = false;

		if (s_birth.trim().length() > 0)
			c_birth = true;
		if (s_mail.trim().length() > 0)
			c_mail = true;
		if (s_name.trim().length() > 0)
			c_name = true;
		if (s_surname.trim().length() > 0)
			c_surname = true;
		if (s_tel.trim().length() > 0)
			c_tel = true;
		if (s_title.trim().length() > 0)
			c_title = true;

		return c_birth && c_mail && c_name && c_surname && c_tel && c_title;
	}

	/**
	 * Plays a 10 ms fade-in on the tapped row, copies the item's text into tv_title and closes the
	 * popup.
	 */
	class TitleClickListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {

			Animation fadeInAnimation = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in);
			fadeInAnimation.setDuration(10);
			v.startAnimation(fadeInAnimation);

			tv_title.setText(titleAdapter.getItem(position).toString());
			popup.dismiss();
		}
	}

	/**
	 * The window token is shared by the activity window, so hiding through et_name closes the
	 * keyboard whichever field had focus.
	 */
	private void hideKeyboard(EditText et) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	}

	/**
	 * Values read from the picker on confirm. The month is zero-based, as DatePicker returns it.
	 */
	protected int select_day, select_year, select_month;

	private void dateDialog() {

		// A full-screen dialog with a transparent background and no title. It holds its own
		// top_left back control, a DatePicker and a confirm button.
		final Dialog dateDialog = new Dialog(m_activity, android.R.style.Theme_Black_NoTitleBar);
		dateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dateDialog.setContentView(R.layout.a_date_dialog);
		dateDialog.setCancelable(true);
		dateDialog.setCanceledOnTouchOutside(false);

		// Back dismisses the dialog. The listener returns true for every key, so the dialog
		// consumes all key events while it is shown.
		dateDialog.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK)
					dateDialog.dismiss();
				return true;
			}
		});

		LinearLayout top_left = (LinearLayout) dateDialog.findViewById(R.id.top_left);
		top_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dateDialog.dismiss();
			}
		});

		TopTextView tv_baslik = (TopTextView) dateDialog.findViewById(R.id.tv_baslik);
		tv_baslik.setText(getString(R.string.s_yeni_hesap));

		final DatePicker datePicker1 = (DatePicker) dateDialog.findViewById(R.id.datePicker1);
		// The picker starts at today, and today's day, month and year are captured once here for
		// the comparison made on confirm.
		final Calendar c = Calendar.getInstance();
		final int year = c.get(Calendar.YEAR);
		final int month = c.get(Calendar.MONTH);
		final int day = c.get(Calendar.DAY_OF_MONTH);
		datePicker1.init(year, month, day, null);

		MyTextView tv_send = (MyTextView) dateDialog.findViewById(R.id.tv_send);
		tv_send.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				select_year = datePicker1.getYear();
				select_month = datePicker1.getMonth();
				select_day = datePicker1.getDayOfMonth();

				// Calendar and DatePicker count months from 0, hence the +1 before parsing with
				// dd-MM-yyyy. A picked day 7 with month index 0 becomes "7-1-" plus the year.
				// Formatting it again pads it to "07-01-" plus the year, which is the form written
				// into tv_birth and later sent.
				String today = day + "-" + (month + 1) + "-" + year;
				String select_date = select_day + "-" + (select_month + 1) + "-" + select_year;

				SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
				// Both initial values are replaced by the parse results before use.
				Date convertedDate = new Date();
				Date converted_select = new Date();

				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
				try {
					Date converted_today = dateFormat.parse(today);
					converted_select = dateFormat.parse(select_date);

					String selectedDate = sdf.format(converted_select);

					// only dates before today are accepted
					if (converted_today.compareTo(converted_select) > 0) {
						// Reached only for a strictly earlier day. Picking today itself leaves the
						// dialog open and tv_birth unchanged.
						tv_birth.setText(selectedDate);
						dateDialog.dismiss();
					}

				} catch (ParseException e) {
					e.printStackTrace();
				}

			}
		});

		dateDialog.show();

	}

	/**
	 * Runs the save off the UI thread and returns "true", "error" or "false". onPostExecute maps
	 * these to a success dialog, a server-refusal dialog or a connection-failure dialog.
	 */
	private class Connection extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... args) {
			// ret stays "false" and is returned whenever an exception leaves the outer try block.
			// Network, parsing and null failures therefore all end in the connection-failure
			// dialog.
			String ret = "false", resp = "";

			try {

				URL url = null;
				String link = APP.online;

				url = new URL(link);

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// Reads time out after 10 s and connecting after 15 s. Either timeout raises an
				// exception that ends in "false".
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);

				conn.connect();

				InputStream is = conn.getInputStream();

				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String data = "";
				// Lines are joined without separators, so "ONLINE" followed by a line break still
				// matches exactly. Any other body fails the status check.
				while ((data = reader.readLine()) != null)
					resp += data;
				reader.close();
				conn.disconnect();

				// the server status page answers "ONLINE" when it is reachable
				if (resp.contentEquals("ONLINE")) {

					XMLParser parser = new XMLParser();
					String xml = null;
					Document doc = null;
					NodeList nl = null;

					try {
						String manufacturer = Build.MANUFACTURER;
						String model = Build.MODEL;
						String device = manufacturer + " " + model;

						String versionRelease = Build.VERSION.RELEASE;
					} catch (Exception e) {
						e.printStackTrace();
					}

					GPSTracker gps = new GPSTracker(m_activity);
					if (gps.canGetLocation()) {

						double latitude = gps.getLatitude();
						double longitude = gps.getLongitude();

						Geocoder geocoder = new Geocoder(m_activity, Locale.getDefault());
						try {
							List<Address> listAddresses = geocoder.getFromLocation(latitude, longitude, 1);
							if (listAddresses != null && listAddresses.size() > 0) {
								String city = listAddresses.get(0).getLocality();
								String country = listAddresses.get(0).getSubAdminArea();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}

					}

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					// Each value, including the stored user id, is encoded through
					// APP.base64Encode. They are posted as param1 to param7 in this order: id,
					// name, surname, mail, phone, title, birth date.
					nameValuePairs.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user.id)));
					nameValuePairs.add(new BasicNameValuePair("param2", APP.base64Encode(s_name)));
					nameValuePairs.add(new BasicNameValuePair("param3", APP.base64Encode(s_surname)));
					nameValuePairs.add(new BasicNameValuePair("param4", APP.base64Encode(s_mail)));
					nameValuePairs.add(new BasicNameValuePair("param5", APP.base64Encode(s_tel)));
					nameValuePairs.add(new BasicNameValuePair("param6", APP.base64Encode(s_title)));
					nameValuePairs.add(new BasicNameValuePair("param7", APP.base64Encode(s_birth)));

					// A null result or the literal reply "fail" is treated as a connection
					// failure.
					xml = APP.post(nameValuePairs, APP.path + "/account_panel/change_profil_settings_android.php");

					if (xml != null && !xml.contentEquals("fail")) {

						// Drops everything up to and including the first '>', such as a leading
						// XML declaration, before DOM parsing. If there is no '>', indexOf gives
						// -1 and the whole string is kept.
						String xml_resp = xml.substring(xml.indexOf(">") + 1);
						doc = parser.getDomElement(xml_resp);
						if (doc != null)
							nl = doc.getElementsByTagName("row");

						respPart1 = null;
						// Each row overwrites both parts, so when several rows arrive only the
						// last one counts.
						for (int i = 0; i < nl.getLength(); i++) {
							Element e = (Element) nl.item(i);

							respPart1 = APP.base64Decode(parser.getValue(e, "part1"));
							respPart2 = APP.base64Decode(parser.getValue(e, "part2"));

						}

						// respPart1 is cleared before each reply is read, so a reply with no rows
						// leaves it null and the exception again yields "false".
						if (respPart1.contentEquals("OK")) {

							// The new USER keeps the id and password of the current APP.main_user
							// and takes every other value from the snapshot.
							USER user = new USER(APP.main_user.id, s_name, s_surname, s_mail, s_tel, APP.main_user.pass, s_birth, s_title);
							APP.main_user = user;
							// The user is serialized with Gson, written under the "USER" key
							// through APP.editor, and committed before "true" is returned.
							Gson gson = new Gson();
							String json = gson.toJson(user);

							APP.editor.putString("USER", json);
							APP.editor.commit();

							return "true";
						} else
							return "error";

					} else {
						return "false";
					}

				} else {
					return "false";
				}

			} catch (Exception e1) {

			}

			return ret;
		}

		/**
		 * Runs on the UI thread once doInBackground has returned, and closes the progress dialog
		 * before choosing a result dialog.
		 */
		protected void onPostExecute(String result) {

			if (pd != null)
				pd.dismiss();

			// On "true", the server's respPart2 message is shown and its button also finishes the
			// activity. On "error", respPart2 is shown but the screen stays open so the fields can
			// be corrected. Any other result shows the fixed retry strings.
			if (result.contentEquals("true")) {
				final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
				mMaterialDialog.setTitle(getResources().getString(R.string.s_islem_basarili)).setMessage(respPart2)
						.setPositiveButton(getResources().getString(R.string.s_tamam), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mMaterialDialog.dismiss();
								finish();
							}
						}).setCanceledOnTouchOutside(true).show();
			} else if (result.contentEquals("error")) {
				final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
				mMaterialDialog.setTitle(getResources().getString(R.string.s_islem_basarisiz)).setMessage(respPart2).setPositiveButton(getResources().getString(R.string.s_tamam), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mMaterialDialog.dismiss();
					}
				}).setCanceledOnTouchOutside(true).show();
			} else {
				final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
				mMaterialDialog.setTitle(getResources().getString(R.string.s_baglanti_hatasi)).setMessage(getResources().getString(R.string.s_tekrar_deneyiniz))
						.setPositiveButton(getResources().getString(R.string.s_tamam), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mMaterialDialog.dismiss();
							}
						}).setCanceledOnTouchOutside(true).show();
			}

		}
	}

}
