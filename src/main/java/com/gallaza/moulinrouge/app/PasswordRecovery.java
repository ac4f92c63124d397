/*
 * Sends a recovery request for an email address. A tap on tv_login or Enter in et_user checks that
 * the address is non-empty and passes APP.isValidEmail, then starts a background task. The task
 * fetches APP.online and posts the address to the recovery endpoint only if the body reads exactly
 * "ONLINE". It reads part1 and part2 from the XML reply and reports "true", "fail" or "false",
 * which onPostExecute turns into one of three dialogs. Only the success dialog closes the screen.
 */
package com.gallaza.moulinrouge.app;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.gallaza.moulinrouge.APP;
import com.gallaza.moulinrouge.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TopTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class PasswordRecovery extends Activity
{
	/**
	 * Kept so the anonymous listeners and the inner task can pass this activity as the Context for
	 * dialogs.
	 */
	private Activity m_activity;
	private TransparentProgressDialog pd;
	
	TopTextView tv_baslik;
	LinearLayout top_left;
	
    MyTextView tv_login;
	
	EditText et_user;
	
	/**
	 * Copied from et_user on the UI thread before the task starts; doInBackground posts this copy
	 * as the "email" value.
	 */
	String logEmail;
	
	/**
	 * Written in doInBackground from the last row of the reply and read in onPostExecute;
	 * respPart2 is the message text of both the success and the failure dialog.
	 */
	private String respPart1, respPart2;
	
	boolean checkMail = false;
	boolean checkValid = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		
		m_activity = this;
		setContentView(R.layout.a_pass_recovery);
		
		pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
		
		tv_baslik = (TopTextView) findViewById(R.id.tv_baslik);
		tv_baslik.setText(getString(R.string.s_sifre_yenile));
		
        top_left = (LinearLayout) findViewById(R.id.top_left);
		top_left.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                   finish();
                } 
            }
        );

		// The two checks run in order. An empty field shows s_eposta_gir, and a non-empty address
		// that APP.isValidEmail rejects shows s_gecerli_mail. Only an address passing both shows
		// pd and starts a new task.
		tv_login = (MyTextView) findViewById(R.id.tv_login);
		tv_login.setOnClickListener(
			new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
					checkMail = false;
					checkValid = false;
					
					logEmail = et_user.getText().toString();
					
					if (logEmail.length() > 0) {
						if (APP.isValidEmail(logEmail)) {
							pd.show();
							new Connection().execute("");
						}
						else {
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
            }
		);
		
		et_user = (EditText) findViewById(R.id.et_user);
		// Only the Enter key-down is consumed and runs the same checks as the button; other keys
		// and the Enter key-up return false, so typing is unaffected.
		et_user.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    
					checkMail = false;
					checkValid = false;
					
					logEmail = et_user.getText().toString();
					
					if (logEmail.length() > 0) {
						if (APP.isValidEmail(logEmail)) {
							pd.show();
							new Connection().execute("");
						}
						else {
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
    }
	
	/* BACKGROUND CONNECTION */
	private class Connection extends AsyncTask<String, Void, String>
	{
		/**
		 * Returns "true" when the server row's part1 is "OK" and "fail" when part1 is anything
		 * else. It returns "false" when the online check fails, when APP.post returns null or
		 * "fail", or when anything throws, because the empty catch leaves result at "false". A
		 * "fail" reply from APP.post therefore maps to "false", not to the task's own "fail".
		 */
		@Override
		protected String doInBackground(String... params)
		{
			String result = "false"; // initialize result string
			
			try
			{
				String link = APP.online; /* check connection */
				
				URL url = new URL(link);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				
				// Reads give up after 10 s without data and connecting after 15 s; a timeout
				// throws and ends in the catch, so the task reports "false".
				conn.setReadTimeout(10000 /*milliseconds*/);
				conn.setConnectTimeout(15000 /* milliseconds */);
				conn.setRequestMethod("GET");
				
				conn.setDoInput(true);
				
				conn.connect();
				
				InputStream is = conn.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String webPage = "";
				String data = "";

				// Lines are joined without terminators, so "ONLINE" followed by a newline still
				// compares equal below.
				while ((data = reader.readLine()) != null)
				{
					webPage += data;
				}
				reader.close();
				conn.disconnect();
				
				// An exact, case-sensitive match is required; any other body returns "false" and
				// no recovery request is posted.
				if (webPage.contentEquals("ONLINE")) 
				{
					XMLParser parser = new XMLParser();
					Document doc = null;
					NodeList nl = null;
					
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					// Unlike the change-password form, the address is posted as typed, with no
					// APP.base64Encode step.
					nameValuePairs.add(new BasicNameValuePair("email", logEmail));
					
					String xml = APP.post(nameValuePairs, APP.path + "/account_panel/password_recovery.php");
					
					if (xml != null && !xml.contentEquals("fail")) {
						
						// Drops everything up to and including the first '>', so "<?xml
						// version="1.0"?><rows>…" becomes "<rows>…". With no '>', indexOf gives -1
						// and the whole string is kept.
						String responseBody = xml.substring(xml.indexOf(">") + 1);
						
						doc = parser.getDomElement(responseBody); // getting DOM element
						
						if (doc != null) {
							nl = doc.getElementsByTagName("row");
						}
						
						respPart1 = null;
						// Each row element overwrites both parts, so with several rows the last
						// one decides the result.
						for (int i = 0; i < nl.getLength(); i++) {
							Element e = (Element) nl.item(i);
							
							// The values are used as parser.getValue returns them, with no
							// APP.base64Decode step; part1 must be exactly "OK" for success.
							respPart1 = parser.getValue(e, "part1");
							respPart2 = parser.getValue(e, "part2");
						}
						
						if (respPart1.contentEquals("OK")) {
							
							return "true";
						}
						else {
							return "fail";
						}
					}
					else {
						return "false";
					}
				}
				else {
					return "false"; // CONNECTION ERROR
				}
			}
			catch (Exception ex)
			{
				
			}
			return result;
		}
		
		/**
		 * Runs on the UI thread after doInBackground. For "true" it shows respPart2 under
		 * s_islem_basarili, and its button also finishes the activity. For "fail" it shows
		 * respPart2 under s_islem_basarisiz and keeps the form open. Anything else shows the fixed
		 * s_baglanti_hatasi / s_tekrar_deneyiniz texts.
		 */
		@Override
		protected void onPostExecute(String result)
		{
			if (pd != null) {
				pd.dismiss();
			}
			
			if (result.contentEquals("true")) {
				
				final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
				mMaterialDialog.setTitle(getResources().getString(R.string.s_islem_basarili))
					.setMessage(respPart2)
					.setPositiveButton(getResources().getString(R.string.s_tamam), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mMaterialDialog.dismiss();
							finish();
						}
					})
					.setCanceledOnTouchOutside(true)
					.show();
			}
			else if (result.contentEquals("fail")) {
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
			}
			else {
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
