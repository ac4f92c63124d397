/*
 * Runs a sign-up screen that collects name, surname, e-mail, password, phone, a title picked from
 * a popup list and a birth date picked in a dialog, then registers the account with a server. When
 * the activity starts it looks up the device location once and keeps the city and sub-city names
 * in fields. Pressing the login view copies every input into the s_* fields, checks that none is
 * blank and that the e-mail is well formed, and only then starts the background Connection task.
 * That task first checks that the server reports itself online, then posts all values
 * base64-encoded and parses an XML reply. On success it stores the user and returns to the caller;
 * otherwise a dialog explains the failure.
 */
package com.gallaza.moulinrouge.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;

import com.google.gson.Gson;
import com.gallaza.moulinrouge.APP;
import com.gallaza.moulinrouge.R;
import com.gallaza.moulinrouge.StartMain;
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

import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.extras.GPSTracker;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TopTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class NewAccount extends Activity {

	private ListPopupWindow popup;
	private TransparentProgressDialog pd;

	private Activity m_activity;

	EditText et_name, et_surname, et_mail, et_pass, et_tel;
	ImageView img_show;
	LinearLayout top_left;
	MyTextView tv_add, tv_birth, tv_login;
	TopTextView tv_baslik;

	/**
	 * Both stay 0 when no location is available; the background task reads its own local copies,
	 * not these.
	 */
	double lat = 0, lon = 0;
	/**
	 * Filled from the part3 element of the server reply and passed as the first argument when the
	 * USER object is built.
	 */
	public String respPart3;

	boolean pass_seen = false;
	MyTextView tv_title;
	GPSTracker gps;
	private ArrayAdapter titleAdapter;
	/**
	 * part1 decides success (it must equal "OK"); part2 is the message handed back to the caller
	 * or shown in the error dialog.
	 */
	private String respPart1;
	private String respPart2;

	/**
	 * Set on every confirm tap in the date dialog, even when the date is rejected and the birth
	 * field stays unchanged.
	 */
	protected int select_day;
	protected int select_month;
	protected int select_year;

	String s_mail;
	String s_name;
	String s_surname;
	String s_tel;
	String s_title;
	String s_birth;
	String s_pass;

	/**
	 * Reset to false at the start of each checkValidation call, so they only reflect the most
	 * recent submit.
	 */
	boolean c_mail = false;
	boolean c_name = false;
	boolean c_surname = false;
	boolean c_tel = false;
	boolean c_birth = false;
	boolean c_title = false;
	boolean c_valid = false;
	boolean c_pass = false; 

	/**
	 * Stay empty when there is no location or geocoding fails; they are sent as param11 and
	 * param12.
	 */
	private String city = "";
	private String sub_city = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		m_activity = NewAccount.this;
		setContentView(R.layout.a_new_account);

		// Shown just before the Connection task starts and dismissed in onPostExecute, so the user
		// cannot submit twice while a request runs.
		pd = new TransparentProgressDialog(m_activity,
				getString(R.string.s_bekleyiniz), true);

		et_name = (EditText) findViewById(R.id.et_name);
		et_surname = (EditText) findViewById(R.id.et_surname);
		et_mail = (EditText) findViewById(R.id.et_mail);
		et_pass = (EditText) findViewById(R.id.et_pass);
		et_tel = (EditText) findViewById(R.id.et_tel);

		tv_baslik = (TopTextView) findViewById(R.id.tv_baslik);
		tv_baslik.setText(getString(R.string.s_yeni_hesap));
		tv_title = (MyTextView) findViewById(R.id.tv_title);

		tv_add = (MyTextView) findViewById(R.id.tv_add);
		tv_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new popup and adapter are built on every tap; TitleClickListener reads from
				// titleAdapter and popup, so both must be assigned here first.
				popup = new ListPopupWindow(m_activity);
				popup.setAnchorView(tv_title);
				popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				popup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NEEDED);
				popup.setOnItemClickListener(new TitleClickListener());
				titleAdapter = new ArrayAdapter<String>(m_activity,
						R.layout.a_list_item, getResources().getStringArray(
								R.array.title));
				popup.setAdapter(titleAdapter);
				popup.show();
			}
		});
		
		tv_birth = (MyTextView) findViewById(R.id.tv_birth);
		tv_birth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dateDialog();
			}
		});


		top_left = (LinearLayout) findViewById(R.id.top_left);
		top_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		tv_login = (MyTextView) findViewById(R.id.tv_login);
		tv_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Takes a snapshot of the inputs; doInBackground reads these fields from another
				// thread, so they must be set before the task is executed.
				s_mail = et_mail.getText().toString();
				s_name = et_name.getText().toString();
				s_surname = et_surname.getText().toString();
				s_tel = et_tel.getText().toString();
				s_birth = tv_birth.getText().toString();
				s_title = tv_title.getText().toString();
				s_pass = et_pass.getText().toString();

				// Blank fields are reported before the e-mail format, so a form with an empty
				// field and a bad address shows only the "fill in" message.
				if (checkValidation()) {

					if (APP.isValidEmail(s_mail)) {

						pd.show();
						// The string argument is ignored by doInBackground.
						new Connection().execute("");

					} else {
						final MaterialDialog mMaterialDialog = new MaterialDialog(
								m_activity);
						mMaterialDialog
								.setTitle(
										getResources().getString(
												R.string.s_form_hatasi))
								.setMessage(
										getResources().getString(
												R.string.s_gecerli_mail))
								.setPositiveButton(
										getResources().getString(
												R.string.s_kapat),
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												mMaterialDialog.dismiss();
											}
										}).setCanceledOnTouchOutside(true).show();
					}

				} else {
					final MaterialDialog mMaterialDialog = new MaterialDialog(
							m_activity);
					mMaterialDialog
							.setTitle(
									getResources().getString(
											R.string.s_form_hatasi))
							.setMessage(
									getResources().getString(R.string.s_doldur))
							.setPositiveButton(
									getResources().getString(R.string.s_kapat),
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											mMaterialDialog.dismiss();
										}
									}).setCanceledOnTouchOutside(true).show();
				}

			}
		});

		// Runs once at creation; city takes the admin area and sub_city takes the sub-admin area
		// of the first address, and a null part becomes "".
		gps = new GPSTracker(m_activity);

		if (gps.canGetLocation()) {
			lat = gps.getLatitude();
			lon = gps.getLongitude();

			Geocoder geocoder = new Geocoder(m_activity, Locale.getDefault());
			try {
				List<Address> addresses = geocoder.getFromLocation(
						lat, lon, 1);
				if (addresses != null && addresses.size() > 0) {
					city = (addresses.get(0).getAdminArea() != null) ? addresses
							.get(0).getAdminArea() : "";
					sub_city = (addresses.get(0).getSubAdminArea() != null) ? addresses
							.get(0).getSubAdminArea() : "";
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		img_show = (ImageView) findViewById(R.id.img_show);
		img_show.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePass();
			}
		});
	}

	/**
	 * A field counts as filled only if it has a character other than leading or trailing
	 * whitespace, so "   " fails; the s_* fields must already be set by the submit handler.
	 */
	public boolean checkValidation() {
		c_birth = false;
		c_mail = false;
		c_name = false;
		c_pass = false;
		c_surname = false;
		c_tel = false;
		c_title = false;

		if (s_birth.trim().length() > 0) {
			c_birth = true;
		}

		if (s_mail.trim().length() > 0) {
			c_mail = true;
		}

		if (s_name.trim().length() > 0) {
			c_name = true;
		}

		if (s_surname.trim().length() > 0) {
			c_surname = true;
		}

		if (s_pass.trim().length() > 0) {
			c_pass = true;
		}

		if (s_tel.trim().length() > 0) {
			c_tel = true;
		}

		if (s_title.trim().length() > 0) {
			c_title = true;
		}

		return (c_birth && c_mail && c_name
				&& c_pass && c_surname && c_tel && c_title);

	}

	/**
	 * Toggles between masked and plain text. The cursor is moved to the end after each change so
	 * it stays after the typed text.
	 */
	public void changePass() {
		if (pass_seen) {
			et_pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			et_pass.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
			et_pass.setSelection(et_pass.getText().length());
			img_show.setImageResource(R.drawable.ic_pass_close);
			pass_seen = false;

		} else {
			et_pass.setInputType(InputType.TYPE_CLASS_TEXT);
			et_pass.setTransformationMethod(HideReturnsTransformationMethod
					.getInstance());
			et_pass.setSelection(et_pass.getText().length());
			img_show.setImageResource(R.drawable.ic_pass_show);
			pass_seen = true;
		}

	}

	private void hideKeyboard(EditText et) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	}

	private void dateDialog() {

		final Dialog dateDialog = new Dialog(m_activity,
				android.R.style.Theme_Black_NoTitleBar);
		dateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dateDialog.setContentView(R.layout.a_date_dialog);
		dateDialog.setCancelable(true);
		dateDialog.setCanceledOnTouchOutside(false);
		// Back dismisses the dialog; returning true for every key consumes all other keys, so they
		// have no effect while it is open.
		dateDialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dateDialog.dismiss();
				}
				return true;
			}
		});

		LinearLayout top_left = (LinearLayout) dateDialog
				.findViewById(R.id.top_left);
		top_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dateDialog.dismiss();
			}
		});

		TopTextView tv_baslik = (TopTextView) dateDialog
				.findViewById(R.id.tv_baslik);
		tv_baslik.setText(getString(R.string.s_yeni_hesap));

		final DatePicker datePicker1 = (DatePicker) dateDialog
				.findViewById(R.id.datePicker1);

		// Today is read once when the dialog opens; it sets the picker's start date and is the
		// limit for the later comparison.
		final Calendar c = Calendar.getInstance();
		final int year = c.get(Calendar.YEAR);
		final int month = c.get(Calendar.MONTH);
		final int day = c.get(Calendar.DAY_OF_MONTH);

		datePicker1.init(year, month, day, null);

		MyTextView tv_send = (MyTextView) dateDialog
				.findViewById(R.id.tv_send);
		tv_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				select_year = datePicker1.getYear();
				select_month = datePicker1.getMonth();
				select_day = datePicker1.getDayOfMonth();

				// Calendar months are zero-based, so 1 is added; for 5 March 2000 the picker gives
				// month 2 and the string becomes "5-3-2000", which "dd-MM-yyyy" still parses.
				String today = day + "-" + (month + 1) + "-" + year;
				String select_date = select_day + "-" + (select_month + 1)
						+ "-" + select_year;

				SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

				Date today_date = new Date();
				Date converted_select = new Date();

				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

				try {
					today_date = dateFormat.parse(today);
					converted_select = dateFormat.parse(select_date);

					// Formatting again pads with zeros, so the field receives "05-03-2000".
					String selectedDate = sdf.format(converted_select);

					// only dates before today are accepted
					if (today_date.compareTo(converted_select) > 0) {

						// Both dates are parsed to midnight, so choosing today compares equal and
						// is refused; on refusal the dialog stays open and tv_birth keeps its old
						// value.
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
	 * Returns "true" on registration success, "error" when the server replies without "OK", and
	 * "false" for an offline server, a failed post or any exception; onPostExecute maps each to an
	 * outcome.
	 */
	private class Connection extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... args) {

			try {
				// A plain GET whose whole body, with lines joined and no separators, must equal
				// "ONLINE" before anything is posted.
				String link = APP.online;

				URL url = new URL(link);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// Timeouts are 10 s for reading and 15 s for connecting; exceeding either throws
				// and ends as "false".
				conn.setReadTimeout(10000 /* milliseconds */);
				conn.setConnectTimeout(15000 /* milliseconds */);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"));
				String webPage = "", data = "";

				while ((data = reader.readLine()) != null) {
					webPage += data;
				}
				reader.close();
				conn.disconnect();

				if (webPage.contentEquals("ONLINE")) {
					XMLParser parser = new XMLParser();
					NodeList nl = null;
					String device_model = "";
					String os_version = "";
					try {
						// For example manufacturer "Acme" and model "X1" give "Acme X1"; any
						// exception leaves the empty default.
						device_model = String.valueOf(Build.MANUFACTURER) + " "
								+ Build.MODEL;
						os_version = Build.VERSION.RELEASE;
					} catch (Exception e) {
						e.printStackTrace();
					}

					// These locals shadow the activity fields; the location is read again here for
					// param9 and param10, while city and sub_city still come from onCreate.
					double lat = 0, lon = 0;

					GPSTracker gps = new GPSTracker(m_activity);
					if (gps.canGetLocation()) {
						lat = gps.getLatitude();
						lon = gps.getLongitude();

						Geocoder geocoder = new Geocoder(m_activity,
								Locale.getDefault());
						try {
							List<Address> addresses = geocoder.getFromLocation(
									lat, lon, 1);
							if (addresses != null && addresses.size() > 0) {
								addresses.get(0).getLocality();
								addresses.get(0).getSubAdminArea();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					// Every value goes through APP.base64Encode. The keys skip param6 and param15,
					// and the same android_id is sent under param7, param13 and param17.
					List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();

					nameValuePairs.add(new BasicNameValuePair("param1",
							APP.base64Encode(s_name)));

					nameValuePairs.add(new BasicNameValuePair("param2",
							APP.base64Encode(s_surname)));

					nameValuePairs.add(new BasicNameValuePair("param3",
							APP.base64Encode(s_mail)));

					nameValuePairs.add(new BasicNameValuePair("param4",
							APP.base64Encode(s_pass)));

					nameValuePairs.add(new BasicNameValuePair("param5",
							APP.base64Encode(s_tel)));

					nameValuePairs.add(new BasicNameValuePair("param7",
							APP.base64Encode(APP.android_id)));

					nameValuePairs.add(new BasicNameValuePair("param8",
							APP.base64Encode("A")));

					nameValuePairs.add(new BasicNameValuePair("param9",
							APP.base64Encode("" + lat)));

					nameValuePairs.add(new BasicNameValuePair("param10",
							APP.base64Encode("" + lon)));

					nameValuePairs.add(new BasicNameValuePair("param11",
							APP.base64Encode(city)));

					nameValuePairs.add(new BasicNameValuePair("param12",
							APP.base64Encode(sub_city)));

					nameValuePairs.add(new BasicNameValuePair("param13",
							APP.base64Encode(APP.android_id)));

					nameValuePairs.add(new BasicNameValuePair("param14",
							APP.base64Encode(device_model)));

					nameValuePairs.add(new BasicNameValuePair("param16",
							APP.base64Encode(os_version)));

					nameValuePairs.add(new BasicNameValuePair("param17",
							APP.base64Encode(APP.android_id)));

					nameValuePairs.add(new BasicNameValuePair("param18",
							APP.base64Encode((StartMain.version != null) ? StartMain.version
									: "")));
					
					nameValuePairs.add(new BasicNameValuePair("param19",
							APP.base64Encode(s_birth)));
					
					nameValuePairs.add(new BasicNameValuePair("param20",
							APP.base64Encode(s_title)));

					// A null reply or the literal "fail" is treated as a connection failure and
					// returns "false".
					String xml = APP.post(nameValuePairs, APP.path
							+ "/account_panel/new_account_andoid.php");

					if (xml != null && !xml.contentEquals("fail")) {
						// Drops everything up to and including the first '>' before parsing, so a
						// leading declaration such as <?xml version="1.0"?> is removed.
						String responseBody = xml
								.substring(xml.indexOf(">") + 1);
						Document doc = parser.getDomElement(responseBody);

						if (doc != null) {
							nl = doc.getElementsByTagName("row");
						}

						// Each row overwrites the three respPart fields, so with several rows the
						// last one wins.
						for (int i = 0; i < nl.getLength(); i++) {
							Element e = (Element) nl.item(i);

							respPart1 = APP.base64Decode(parser
									.getValue(e, "part1"));
							respPart2 = APP.base64Decode(parser
									.getValue(e, "part2"));
							respPart3 = APP.base64Decode(parser
									.getValue(e, "part3"));

						}

						// The server id from part3 plus the submitted values form the user; it
						// becomes APP.main_user and is stored as JSON under key "USER" with a
						// blocking commit.
						if (respPart1.contentEquals("OK")) {
							USER user = new USER(respPart3, s_name, s_surname, s_mail, s_tel, s_pass, s_birth, s_title);
							APP.main_user = user;
							
							Gson gson = new Gson();
							String json = gson.toJson(user);
							APP.editor.putString("USER", json);
							APP.editor.commit();
							

							return "true";
						} else {
							// Any reply other than "OK" clears both the in-memory user and the
							// stored "USER" entry.
							APP.main_user = null;
							APP.editor.putString("USER", null);
							APP.editor.commit();

							return "error";
						}

					} else {
						return "false";
					}

				} else {
					return "false";
				}

			} catch (Exception e) {

			}

			// Also reached after any exception in the try block, which is caught without handling,
			// so every such failure shows the connection-error dialog.
			return "false";
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismissed before acting on the result so the progress overlay never stays over a
			// dialog or a finished screen.
			if (pd != null) {
				pd.dismiss();
			}

			if (result.contentEquals("true")) {
				// The server's part2 text goes back under extra "mes" with RESULT_OK, for the
				// activity that started this screen.
				Intent returnIntent = new Intent();
				returnIntent.putExtra("mes", respPart2);
				setResult(RESULT_OK, returnIntent);

				finish();
			} else if (result.contentEquals("error")) {

				// The server's own part2 message is shown as the body, unlike the fixed text used
				// for connection failures.
				final MaterialDialog mMaterialDialog = new MaterialDialog(
						m_activity);
				mMaterialDialog
						.setTitle(
								getResources().getString(
										R.string.s_islem_basarisiz))
						.setMessage(respPart2)
						.setPositiveButton(
								getResources().getString(R.string.s_tamam),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mMaterialDialog.dismiss();
									}
								}).setCanceledOnTouchOutside(true).show();
			} else {

				// Covers "false" and any other value, asking the user to try again; the form keeps
				// its contents for a retry.
				final MaterialDialog mMaterialDialog = new MaterialDialog(
						m_activity);
				mMaterialDialog
						.setTitle(
								getResources().getString(
										R.string.s_baglanti_hatasi))
						.setMessage(
								getResources().getString(
										R.string.s_tekrar_deneyiniz))
						.setPositiveButton(
								getResources().getString(R.string.s_tamam),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mMaterialDialog.dismiss();
									}
								}).setCanceledOnTouchOutside(true).show();
			}

		}

	}

	/**
	 * Copies the chosen title into tv_title, which checkValidation requires to be non-blank, and
	 * then closes the popup.
	 */
	class TitleClickListener implements android.widget.AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position,
				long arg3) {
			Animation fadeInAnimation = AnimationUtils.loadAnimation(
					v.getContext(), android.R.anim.fade_in);
			// A 10 ms fade gives brief visual feedback on the tapped row before the popup closes.
			fadeInAnimation.setDuration(10);
			v.startAnimation(fadeInAnimation);

			tv_title.setText(titleAdapter.getItem(position).toString());
			popup.dismiss();

		}

	}

}
