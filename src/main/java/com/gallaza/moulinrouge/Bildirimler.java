/*
 * Shows the signed-in user's notifications in a list and lets the user delete them one at a time.
 * Each onResume shows the progress dialog and starts ConnectionMail, which checks a status URL,
 * posts the user id to the server, parses the XML reply into the shared arraylist and then calls
 * components() to bind the views and a fresh lazy adapter. The header's edit toggle flips the edit
 * flag, and getView shows a delete control on each row only while that flag is set. Tapping that
 * control records selected_pos and selected_item, which ConnectionRemove reads to post the removal
 * and, if the server agrees, drop the row from the list.
 */
package com.gallaza.moulinrouge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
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

import tr.brirovex.classes.BildirimlerItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TopTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class Bildirimler extends Activity {

	/**
	 * Edit mode flag; getView reads it on each redraw to show or hide every row's delete control.
	 */
	boolean edit = false;

	/**
	 * Shared progress dialog, created once in onResume; both network tasks dismiss it in
	 * onPostExecute.
	 */
	private TransparentProgressDialog pd;
	private Activity m_activity;
	public String respPart1;
	public SharedPreferences myPrefs;
	public SharedPreferences.Editor editor;

	private LinearLayout top_left, top_right;
	/**
	 * Read from the intent extra in onCreate. Only the value "1" makes leaving this screen also
	 * start StartMain, and a missing extra (null) counts as not "1".
	 */
	private String call_type = "0";
	private MyTextView tv_edit;
	/**
	 * Filled by ConnectionMail on its background thread and read by components() and
	 * ConnectionRemove on the UI thread; it is replaced by a new list on every fetch that gets a
	 * reply.
	 */
	ArrayList<BildirimlerItem> arraylist;
	TopTextView tv_baslik;
	private USER main_user;
	String user_id;
	/**
	 * Row chosen for deletion, set by the row's delete listener just before ConnectionRemove
	 * starts and read by both of its phases.
	 */
	int selected_pos;
	BildirimlerItem selected_item;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// When opened with call_type "1", StartMain is started with CLEAR_TOP and NEW_TASK, so an
		// existing StartMain is brought forward with everything above it cleared.
		if ("1".equals(call_type)) {
			Intent intent = new Intent(m_activity, StartMain.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The dialog is created once, but every resume reloads the whole list from the server.
		if (pd == null)
			pd = new TransparentProgressDialog(m_activity,
					getString(R.string.s_bekleyiniz), true);
		pd.show();
		new ConnectionMail().execute("");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myPrefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// This named file is the one ConnectionMail reads the stored USER JSON from.
		myPrefs = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
		call_type = getIntent().getStringExtra("call_type");
		m_activity = this;
		editor = myPrefs.edit();
		setContentView(R.layout.a_bildirimler);
	}

	private ListView list;
	private lazy adapter;

	/**
	 * Binds the header, the edit toggle and the list to the current arraylist. It must run only
	 * after ConnectionMail has assigned arraylist, because the lazy constructor copies from it. It
	 * runs after every successful fetch, so it sets the listeners again and replaces the adapter
	 * each time.
	 */
	private void components() {
		tv_baslik = (TopTextView) findViewById(R.id.tv_baslik);
		tv_baslik.setText(getString(R.string.s_bildirim));

		top_left = (LinearLayout) findViewById(R.id.top_left);
		top_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				if ("1".equals(call_type)) {
					Intent intent = new Intent(m_activity, StartMain.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
		});
		top_right = (LinearLayout) findViewById(R.id.top_right);
		top_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (edit) {
					edit = false;
					tv_edit.setText(getString(R.string.s_duzenle));
				} else {
					edit = true;
					tv_edit.setText(getString(R.string.s_vazgec));
				}
				// Redraws the visible rows so getView applies the new edit state to each delete
				// control.
				adapter.notifyDataSetChanged();
			}
		});
		tv_edit = (MyTextView) findViewById(R.id.tv_edit);

		list = (ListView) findViewById(R.id.list);
		// With zero notifications (the "bos" result) the list shows empty_list_view instead.
		list.setEmptyView(findViewById(R.id.empty_list_view));
		adapter = new lazy(m_activity, arraylist);
		list.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Decodes the server's Base64 text as UTF-8, and returns the literal "fail" if that charset is
	 * unavailable.
	 */
	public String base64Decode(String stringBase64) {
		byte[] decodedBytes = Base64.decode(stringBase64,
				Base64.DEFAULT);

		String s = null;
		try {
			s = new String(decodedBytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			s = "fail";
		}
		return s;
	}

	/**
	 * UTF-8 bytes, then Base64 with the DEFAULT flag, which inserts line breaks, including one at
	 * the end.
	 */
	public String base64Encode(String token) {
		byte[] data = null;
		try {
			data = token.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return Base64.encodeToString(data,
				Base64.DEFAULT);
	}

	/**
	 * Deletes selected_item on the server and removes row selected_pos from the list on success.
	 */
	private class ConnectionRemove extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... arg0) {

			// Result codes: "true" when the server answers OK, "bos" for any other answer, "hata"
			// when the post fails, and "false" when the status check fails or anything throws.
			String s = "false";
			try {

				String link = getString(R.string.online);
				URL url = new URL(link);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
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
				// The status page's lines are joined without separators and must equal ONLINE
				// exactly, case included; anything else skips the request.
				if (webPage.contentEquals("ONLINE")) {

					XMLParser parser = new XMLParser();
					NodeList nl = null;
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					// Needs main_user from an earlier ConnectionMail run; if it is null, the
					// exception is caught and the result stays "false".
					nameValuePairs.add(new BasicNameValuePair("param1",
							base64Encode(main_user.id)));
					nameValuePairs.add(new BasicNameValuePair("param2",
							base64Encode(selected_item.getId())));
					String xml = APP.post(nameValuePairs, APP.path
							+ "/remove_notification.php");
					if (xml != null && !xml.contentEquals("fail")) {
						// Drops everything up to and including the first '>', such as a leading
						// <?xml ...?> declaration; with no '>', indexOf gives -1 and the whole
						// string is kept.
						xml = xml.substring(xml.indexOf(">") + 1);

						Document doc = parser.getDomElement(xml); // getting DOM
																	// element
						if (doc != null)
							nl = doc.getElementsByTagName("row");
						respPart1 = null;
						// If several row elements arrive, only the last one's part1 survives the
						// loop.
						for (int i = 0; i < nl.getLength(); i++) {
							Element e = (Element) nl.item(i);
							respPart1 = base64Decode(parser.getValue(e,
									"part1"));
						}
						if (respPart1.contentEquals("OK")) {
							s = "true";
						} else {
							s = "bos";
						}
					} else {
						s = "hata";
					}
				} else {
					s = "false";
				}

			} catch (Exception e) {
			}
			return s;

		}

		@Override
		protected void onPostExecute(final String result) {
			if (pd != null)
				pd.dismiss();
			// Removes the row at selected_pos from the shared list and binds a new adapter over
			// it.
			if (result.contentEquals("true")) {
				arraylist.remove(selected_pos);
				adapter = new lazy(m_activity, arraylist);
				list.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			} else {
				final MaterialDialog mMaterialDialog = new MaterialDialog(
						m_activity);
				mMaterialDialog
						.setTitle(getString(R.string.s_baglanti_hatasi))
						.setMessage(getString(R.string.s_tekrar_deneyiniz))
						.setPositiveButton(getString(R.string.s_tamam),
								new View.OnClickListener() {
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

	/**
	 * Loads the user's notifications; its result decides whether components() runs or a retry
	 * dialog appears.
	 */
	private class ConnectionMail extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... arg0) {

			String s = "false";
			try {

				String link = getString(R.string.online);
				URL url = new URL(link);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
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
				if (webPage.contentEquals("ONLINE")) {

					XMLParser parser = new XMLParser();
					NodeList nl = null;
					Gson gson = new Gson();
					// The user is restored from JSON stored under USER in myPrefs; without it, an
					// empty id is sent.
					String json = myPrefs.getString("USER", null);
					if (json != null) {
						main_user = gson.fromJson(json, USER.class);
					}
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("param1",
							base64Encode(main_user != null ? main_user.id : "")));
					String xml = APP.post(nameValuePairs, APP.path
							+ "/get_notifications.php");
					if (xml != null && !xml.contentEquals("fail")) {
						// A new empty list is made before parsing, so even the "bos" outcome
						// leaves arraylist non-null for components().
						arraylist = new ArrayList<BildirimlerItem>();

						xml = xml.substring(xml.indexOf(">") + 1);
						Document doc = parser.getDomElement(xml); // getting DOM
																	// element
						if (doc != null)
							nl = doc.getElementsByTagName("row");
						respPart1 = null;
						for (int i = 0; i < nl.getLength(); i++) {
							Element e = (Element) nl.item(i);
							respPart1 = base64Decode(parser.getValue(e,
									"part1"));
						}
						// A missing or empty part1 means there are no notifications and yields
						// "bos".
						if (respPart1 == null
								|| respPart1.contentEquals("")) {
							s = "bos";
						} else {
							// part1 separates records with [##] and fields with [#]. For example,
							// "a[#]b[#]c[#]d[##]e[#]f[#]g[#]h" gives two items, each built from
							// its first four fields in order.
							String[] info = respPart1.split("\\[##\\]");
							for (int i = 0; i < info.length; i++) {
								String[] temp = info[i].split("\\[#\\]");
								BildirimlerItem item = new BildirimlerItem(
										temp[0], temp[1], temp[2], temp[3]);
								arraylist.add(item);
							}
							s = "true";
						}
					} else {
						s = "hata";
					}
				} else {
					s = "false";
				}

			} catch (Exception e) {
			}
			return s;

		}

		@Override
		protected void onPostExecute(final String result) {
			if (pd != null)
				pd.dismiss();
			// Both "true" and "bos" bind the list; for "bos" the empty view shows.
			if (result.contentEquals("true") || result.contentEquals("bos")) {
				components();
			} else {
				final MaterialDialog mMaterialDialog = new MaterialDialog(
						m_activity);
				mMaterialDialog
						.setTitle(getString(R.string.s_baglanti_hatasi))
						.setMessage(getString(R.string.s_tekrar_deneyiniz))
						.setPositiveButton(getString(R.string.s_yenile),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mMaterialDialog.dismiss();
										// Retry shows the dialog again and runs a new task,
										// because an AsyncTask instance can execute only once.
										pd.show();
										new ConnectionMail()
										.execute("IMAGE_IDS");
									}

								})
						.setNegativeButton(getString(R.string.s_vazgec),
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										mMaterialDialog.dismiss();
										// Cancelling closes the screen.
										finish();
									}
								}).show();
			}
		}
	}

	/**
	 * Row adapter over the list passed in. Counts, items and rows all come from that same list
	 * object, so changes to it appear after notifyDataSetChanged. The constructor also copies the
	 * items into its own arraylist field.
	 */
	public class lazy extends BaseAdapter {
		Context mContext;
		private List<BildirimlerItem> notifications = null;
		private Activity activity;

		private ArrayList<BildirimlerItem> arraylist;
		private LayoutInflater inflater = null;

		public lazy(Context context,
				List<BildirimlerItem> notifications) {
			mContext = context;
			this.notifications = notifications;

			inflater = LayoutInflater.from(mContext);
			this.arraylist = new ArrayList<BildirimlerItem>();
			this.arraylist.addAll(notifications);
		}

		public class ViewHolder {
			TextView tv_date;
			TextView tv_name;
			TextView tv_notification;
			LinearLayout lay_reddet;
			ImageView iv_letter;
		}

		@Override
		public int getCount() {
			return notifications.size();
		}

		@Override
		public BildirimlerItem getItem(int position) {
			return notifications.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;
			// Holder pattern: inflate and look up the views once, then reuse them through the tag
			// when the ListView recycles a row.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.a_bildirimler_row,
						null);

				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.tv_date = (TextView) convertView
						.findViewById(R.id.tv_date);
				holder.tv_notification = (TextView) convertView
						.findViewById(R.id.tv_notification);
				holder.lay_reddet = (LinearLayout) convertView
						.findViewById(R.id.lay_reddet);
				holder.iv_letter = (ImageView) convertView
						.findViewById(R.id.iv_letter);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_name.setText(notifications.get(position).getTitle());
			holder.tv_notification.setText(notifications.get(position)
					.getText());
			holder.tv_date.setText(notifications.get(position).getDate());
			// The listener is set again on each bind, so a recycled row deletes the item at its
			// current position, not the one it first showed.
			holder.lay_reddet.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stores the target for ConnectionRemove; a second tap before the task
					// finishes overwrites these fields.
					selected_pos = position;
					selected_item = notifications.get(position);
					pd.show();
					new ConnectionRemove().execute("");

				}
			});
			holder.iv_letter.setVisibility(View.VISIBLE);
			if (edit) {
				holder.lay_reddet.setVisibility(View.VISIBLE);
			} else {
				holder.lay_reddet.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
}
