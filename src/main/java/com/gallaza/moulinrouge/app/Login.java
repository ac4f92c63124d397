/*
 * Signs a user in from an email and password form and keeps the signed-in user in shared app
 * state. A tap on the login text or Enter in the password field checks the input, shows a progress
 * dialog and starts the Connection task. That task first fetches APP.online and goes on only if
 * the body reads ONLINE, then posts the encoded credentials, device and location values and parses
 * an XML reply. onCreate resolves city and sub_city before any login starts, and the background
 * task reads them when building the request. onPostExecute either finishes with RESULT_OK or shows
 * a failure dialog.
 */
package com.gallaza.moulinrouge.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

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
import java.util.ArrayList;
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

public class Login extends Activity {

	/**
	 * Held so the anonymous listeners and the background task can use the activity as a Context
	 * without qualifying this.
	 */
	private Activity m_activity;
	
	/**
	 * Shown just before Connection starts and dismissed first thing in onPostExecute, whatever the
	 * result.
	 */
	private TransparentProgressDialog pd;
	
	LinearLayout top_left;

	TopTextView tv_baslik;
	
	MyTextView tv_login;
	
	EditText et_user, et_pass;
	
	MyTextView tv_new;
	
	GPSTracker gps;
	
	LinearLayout lay_forget;

	/**
	 * Request code passed when opening NewAccount; onActivityResult reacts only to this value.
	 */
	final int REQUEST_NEW_USER = 1;
	
	/**
	 * Copied from the two fields on the UI thread before Connection runs, then read from its
	 * background thread to build param1 and param2.
	 */
	String logEmail, LogPass;
	
	/**
	 * Filled in onCreate from GPSTracker; the background task uses its own local readings and does
	 * not send these.
	 */
	double lat = 0.0, lon = 0.0;
	
	ImageView img_show;
	
	/**
	 * passSeen records whether the password is shown as plain text and drives which branch
	 * changePass takes.
	 */
	boolean passSeen = false, checkMail = false, checkValid = false, checkPass = false;
	
	/**
	 * Stay "" unless the onCreate lookup finds an address with a non-null admin area or sub-admin
	 * area.
	 */
	private String city = "",sub_city="";
	
	/**
	 * Written by the background task from the last row of the reply; respPart1 picks the outcome
	 * and respPart2 carries user data on OK or the message shown on error.
	 */
	private String respPart1;
	private String respPart2;
	
	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, so the views exist by then; the check still
		// keeps this from failing when no user is stored. After a successful sign-up or a restored
		// session, the fields are prefilled from APP.main_user.
		if(et_user!=null && et_pass!=null && APP.main_user!=null){
			et_user.setText(APP.main_user.email);
			et_pass.setText(APP.main_user.pass);
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_activity = this;

		setContentView(R.layout.a_login);

		pd = new TransparentProgressDialog(
				m_activity,
				getString(R.string.s_bekleyiniz),
				true);	
		
		tv_baslik = (TopTextView) findViewById(R.id.tv_baslik);
		tv_baslik.setText(getString(R.string.s_giris));

		top_left = (LinearLayout) findViewById(R.id.top_left);
		top_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		
		tv_login = (MyTextView) findViewById(R.id.tv_login);
		tv_login.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				// Checks run in order: empty email, then empty password, then email format. Only
				// the first failing check shows a dialog, and the request starts only when all
				// three pass.
				checkMail = checkPass = checkValid = false;
				logEmail = et_user.getText().toString();
				LogPass = et_pass.getText().toString();
				if(logEmail.length()>0){
					if(LogPass.length()>0){
						if(APP.isValidEmail(logEmail))
						{
							// The progress dialog opens before the task starts, so it covers the
							// whole network round trip.
							pd.show();
							new Connection().execute("");
						} else {
							final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
							mMaterialDialog.setTitle(getResources().getString(R.string.s_form_hatasi))
								.setMessage(getResources().getString(R.string.s_gecerli_mail))
								.setPositiveButton(getResources().getString(R.string.s_kapat), new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mMaterialDialog.dismiss();
									}
								})
								.setCanceledOnTouchOutside(true)
								.show();
						}
					}
					else {
						final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
						mMaterialDialog.setTitle(getResources().getString(R.string.s_form_hatasi))
							.setMessage(getResources().getString(R.string.s_sifre_gir))
							.setPositiveButton(getResources().getString(R.string.s_kapat), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									mMaterialDialog.dismiss();
								}
							})
							.setCanceledOnTouchOutside(true)
							.show();
					}
				} else {
					final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
					mMaterialDialog.setTitle(getResources().getString(R.string.s_form_hatasi))
						.setMessage(getResources().getString(R.string.s_eposta_gir))
						.setPositiveButton(getResources().getString(R.string.s_kapat), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mMaterialDialog.dismiss();
							}
						})
						.setCanceledOnTouchOutside(true)
						.show();
				}
			}
		});
		
		et_user = (EditText) findViewById(R.id.et_user);

		et_pass = (EditText) findViewById(R.id.et_pass);
		
		et_pass.setOnKeyListener(new View.OnKeyListener(){
			public boolean onKey(View v, int keyCode, KeyEvent event){
				// Only the key-down of Enter submits. Returning true consumes that event, while
				// every other key returns false so normal typing still reaches the field.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					checkMail = checkPass = checkValid = false;
					logEmail = et_user.getText().toString();
					LogPass = et_pass.getText().toString();
					if(logEmail.length()>0){
						if(LogPass.length()>0){
							if(APP.isValidEmail(logEmail))
							{
								pd.show();
								new Connection().execute("");
							} else {
								final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
								mMaterialDialog.setTitle(getResources().getString(R.string.s_form_hatasi))
									.setMessage(getResources().getString(R.string.s_gecerli_mail))
									.setPositiveButton(getResources().getString(R.string.s_kapat), new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											mMaterialDialog.dismiss();
										}
									})
									.setCanceledOnTouchOutside(true)
									.show();
							}
						}
						else {
							final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
							mMaterialDialog.setTitle(getResources().getString(R.string.s_form_hatasi))
								.setMessage(getResources().getString(R.string.s_sifre_gir))
								.setPositiveButton(getResources().getString(R.string.s_kapat), new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mMaterialDialog.dismiss();
									}
								})
								.setCanceledOnTouchOutside(true)
								.show();
						}
					} else {
						final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
						mMaterialDialog.setTitle(getResources().getString(R.string.s_form_hatasi))
							.setMessage(getResources().getString(R.string.s_eposta_gir))
							.setPositiveButton(getResources().getString(R.string.s_kapat), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									mMaterialDialog.dismiss();
								}
							})
							.setCanceledOnTouchOutside(true)
							.show();
					}
					return true;
				}
				return false;
			}
		});
		
		// Runs once at creation, so the location sent later reflects where the screen was opened,
		// not where login was pressed.
		gps = new GPSTracker(m_activity);
		
		if (gps.canGetLocation()) { 
			lat = gps.getLatitude();
			lon = gps.getLongitude();
			Geocoder geocoder = new Geocoder(m_activity, Locale.getDefault()); 
			List<Address> addresses;
			try {
				// getFromLocation can return null on some devices, which counts as no address.
				addresses = geocoder.getFromLocation(lat, lon, 1);
				if (addresses != null && addresses.size() > 0) {
					// Example: an address with admin area set and sub-admin area null gives city
					// that value and sub_city "".
					city = addresses.get(0).getAdminArea()!=null?addresses.get(0).getAdminArea():"";
					sub_city = addresses.get(0).getSubAdminArea()!=null?addresses.get(0).getSubAdminArea():"";
				}
			} catch (IOException e) {
				e.printStackTrace();
			}  
		}
		
		lay_forget = (LinearLayout) findViewById(R.id.lay_forget);
		lay_forget.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				startActivity(new Intent(m_activity, PasswordRecovery.class));
			}
		});
		
		tv_new = (MyTextView) findViewById(R.id.tv_new);
		tv_new.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Started for a result so a successful sign-up comes back through onActivityResult
				// with REQUEST_NEW_USER.
				startActivityForResult(new Intent(m_activity, NewAccount.class), REQUEST_NEW_USER);
			}
		});
		
		img_show = (ImageView) findViewById(R.id.img_show);
		img_show.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				changePass();
			}
		});
	}

	/**
	 * Switches between masked and plain text. Because the input type and transformation change,
	 * the caret is put back at the end of the text and the icon is swapped to match the new state.
	 */
	public void changePass(){
		if(passSeen){
			et_pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			et_pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
			et_pass.setSelection(et_pass.getText().length());
			img_show.setImageResource(R.drawable.ic_pass_close);
			passSeen = false;
		} else {
			et_pass.setInputType(InputType.TYPE_CLASS_TEXT);
			et_pass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			et_pass.setSelection(et_pass.getText().length());
			img_show.setImageResource(R.drawable.ic_pass_show);
			passSeen = true;
		}
	}
	
	/**
	 * Hides the soft keyboard attached to the window that holds the given field.
	 */
	private void hideKeyboard(EditText et) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Check which request we're responding to
	    if (requestCode == REQUEST_NEW_USER) {
	        // Make sure the request was successful
	        if (resultCode == RESULT_OK) {
	        	// The "mes" text from NewAccount becomes the dialog body. Pressing the button also
	        	// closes this screen.
	        	String mes = data.getStringExtra("mes");
	        	final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
	        	mMaterialDialog.setTitle(getResources().getString(R.string.s_tebrik))
					.setMessage(mes)
					.setPositiveButton(getResources().getString(R.string.s_tamam), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mMaterialDialog.dismiss();
							finish();
						}
					})
					.show();
	        }
	    }
	}

	// Connection Thread
			private class Connection extends AsyncTask<String, Void, String> {
				/**
				 * Returns one of three strings for onPostExecute. "true" means the server said OK
				 * and the user was stored, "error" means the server answered with something else,
				 * and "false" means the status check, the post or any step threw. s changes only
				 * as the last step of each branch, so any exception inside the try leaves it at
				 * "false".
				 */
				@Override
				protected String doInBackground(String... args) {
					String s = "false";
					try {
						String link =  APP.online;
						URL url = new URL(link);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						// A read over 10 s or a connect over 15 s throws, which ends in the empty
						// catch and returns "false".
						conn.setReadTimeout(10000 /* milliseconds */);
						conn.setConnectTimeout(15000 /* milliseconds */);
						conn.setRequestMethod("GET");
						conn.setDoInput(true);
						conn.connect();
						InputStream is = conn.getInputStream();
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(is, "UTF-8"));

						String webPage = "";
						String data = "";

						while ((data = reader.readLine()) != null) {
							webPage += data;
						}
						reader.close();
						conn.disconnect();
						// Lines are joined without separators because readLine drops line endings,
						// so a body of "ONLINE" followed by a newline still matches exactly.
						if (webPage.contentEquals("ONLINE")) {
							XMLParser parser = new XMLParser();
							String xml = null;
							NodeList nl = null;
							String device_model = "";
							String os_version = "";
							try {
								device_model = Build.MANUFACTURER + " " + Build.MODEL;
								os_version = Build.VERSION.RELEASE;
							} catch (Exception ee) {
								ee.printStackTrace();
							}
							
							// These locals shadow the activity's lat and lon, so param9 and
							// param10 carry this fresh reading, or 0.0 when GPSTracker cannot get
							// a location.
							double lat = 0.0;
							double lon = 0.0;
							GPSTracker gps = new GPSTracker(m_activity);
							if (gps.canGetLocation()) { 
								lat = gps.getLatitude();
								lon = gps.getLongitude();
							
								Geocoder geocoder;
								List<Address> addresses;
								geocoder = new Geocoder(m_activity, Locale.getDefault()); 
								try {
									addresses = geocoder.getFromLocation(lat, lon, 1);
									// These locals shadow the activity fields of the same names
									// and end with this block, so nothing set here is sent.
									String city = "";
									String state = "";
									if (addresses != null && addresses.size() > 0) {
										city = addresses.get(0).getLocality();
										state = addresses.get(0).getSubAdminArea();
									}
								} catch (IOException e) {
									e.printStackTrace();
								}  
							}
							
							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
							// Every value goes through APP.base64Encode, and numbers go through
							// string concatenation first, e.g. 41.0 becomes "41.0".
							nameValuePairs.add(new BasicNameValuePair("param1", APP.base64Encode(logEmail)));
							nameValuePairs.add(new BasicNameValuePair("param2", APP.base64Encode(LogPass)));
							// APP.android_id is sent three times, under param3, param13 and
							// param17.
							nameValuePairs.add(new BasicNameValuePair("param3", APP.base64Encode(APP.android_id)));
							// param7 is always the fixed value "A".
							nameValuePairs.add(new BasicNameValuePair("param7", APP.base64Encode("A")));
							nameValuePairs.add(new BasicNameValuePair("param9", APP.base64Encode(lat+"")));
							nameValuePairs.add(new BasicNameValuePair("param10", APP.base64Encode(lon+"")));
							nameValuePairs.add(new BasicNameValuePair("param11", APP.base64Encode(city)));
							// param11 and param12 send the city and sub-area resolved in onCreate.
							// If the activity's lookup failed, they are still "".
							nameValuePairs.add(new BasicNameValuePair("param12", APP.base64Encode(sub_city)));
							nameValuePairs.add(new BasicNameValuePair("param13", APP.base64Encode(APP.android_id)));
							nameValuePairs.add(new BasicNameValuePair("param14", APP.base64Encode(device_model)));
							nameValuePairs.add(new BasicNameValuePair("param16", APP.base64Encode(os_version)));
							nameValuePairs.add(new BasicNameValuePair("param17", APP.base64Encode(APP.android_id)));
							// A null StartMain.version is sent as an encoded "" instead.
							nameValuePairs.add(new BasicNameValuePair("param18", APP.base64Encode(StartMain.version!=null?StartMain.version:"")));
							
							// APP.post may return null or "fail". Both skip parsing and report a
							// connection problem.
							xml = APP.post(nameValuePairs, APP.path + "/account_panel/login_android.php");
							if (xml != null && !xml.contentEquals("fail")) {

								// Drops everything up to and including the first '>', e.g. "<?xml
								// version=\"1.0\"?><rows>…" becomes "<rows>…". If there is no '>',
								// indexOf gives -1 and the whole string is kept.
								String responseBody = xml.substring(xml.indexOf(">") + 1);

								Document doc = parser.getDomElement(responseBody);
								if (doc != null)
									nl = doc.getElementsByTagName("row");

								// When the reply holds several row elements, each pass overwrites
								// respPart1 and respPart2, so the last row decides the result.
								for (int i = 0; i < nl.getLength(); i++) {
									Element e = (Element) nl.item(i);

									respPart1 = APP.base64Decode(parser.getValue(e, "part1"));
									respPart2 = APP.base64Decode(parser.getValue(e, "part2"));
								}
								if(respPart1.contentEquals("OK")){
									// Splits on the literal "[#]". Example: "a[#]b[#]c" gives
									// three parts, so the USER gets "a", "b", "c" and "" for its
									// remaining five fields. String.split also drops trailing
									// empty parts.
									String [] customerInfo = respPart2.split("\\[#\\]");
									final USER user = new USER(customerInfo.length>0?customerInfo[0]:"", customerInfo.length>1?customerInfo[1]:"", customerInfo.length>2?customerInfo[2]:"", customerInfo.length>3?customerInfo[3]:"", customerInfo.length>4?customerInfo[4]:"", customerInfo.length>5?customerInfo[5]:"", customerInfo.length>6?customerInfo[6]:"", customerInfo.length>7?customerInfo[7]:"");
									APP.main_user = user;
									
									Gson gson = new Gson();
									// The user is stored as Gson JSON under "USER" and committed
									// synchronously, so it is on disk before the task reports
									// success.
									String json = gson.toJson(user);
									APP.editor.putString("USER", json);
							        APP.editor.commit();
									
									s = "true";
								} else {
									// Any answer other than OK clears both the in-memory user and
									// the stored "USER" entry.
									APP.main_user = null;
									APP.editor.putString("USER", null);
							        APP.editor.commit();
							        s = "error";
								}
							} else {
								s = "false";
							}
						} else {
							s = "false";
						}
					} catch (Exception e) {

					}
					return s;
				}

				@Override
				protected void onPostExecute(String result) {
					if(pd != null)
						pd.dismiss();
					// On success the result carries "mes" = "ok" for whichever screen started this
					// one, and the activity closes.
					if(result.contentEquals("true")){
						Intent returnIntent = new Intent();
						returnIntent.putExtra("mes", "ok");
						setResult(RESULT_OK, returnIntent);    
						finish();
					} else if(result.contentEquals("error")){
						// The server's own text from respPart2 is shown as the message, not a
						// local string.
						final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
						mMaterialDialog.setTitle(getResources().getString(R.string.s_islem_basarisiz))
							.setMessage(respPart2)
							.setPositiveButton(getResources().getString(R.string.s_tamam), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									mMaterialDialog.dismiss();
								}
							})
							.setCanceledOnTouchOutside(true)
							.show();
					} else {
						// Reached for "false": a failed status check, a null or "fail" post reply,
						// or any exception in the background work.
						final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
						mMaterialDialog.setTitle(getResources().getString(R.string.s_baglanti_hatasi))
							.setMessage(getResources().getString(R.string.s_tekrar_deneyiniz))
							.setPositiveButton(getResources().getString(R.string.s_tamam), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									mMaterialDialog.dismiss();
								}
							})
							.setCanceledOnTouchOutside(true)
							.show();
					} 
				}
			}
}
