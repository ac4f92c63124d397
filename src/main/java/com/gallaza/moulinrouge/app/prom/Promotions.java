/*
 * First screen of ParentProm, listing promotions fetched from the server. onCreate shows progress
 * and starts Connection. Connection checks the status page, posts the user id and splits the reply
 * into PromotionItems in results. onPostExecute binds the lazy adapter or shows a retry dialog. A
 * row pushes a product screen into the group's stack.
 */
package com.gallaza.moulinrouge.app.prom;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gallaza.moulinrouge.APP;
import com.gallaza.moulinrouge.R;
import com.koushikdutta.ion.Ion;
import com.twotoasters.jazzylistview.JazzyListView;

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

import tr.brirovex.classes.PromotionItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TopTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

/** Promotions list, the first screen of ParentProm; a row opens PromotionProduct. */
public class Promotions extends Activity {

	ArrayList<PromotionItem> results;
	public lazy adapter;
	private TransparentProgressDialog pd;
	Activity m_activity;

	JazzyListView list;
	TopTextView tv_baslik;
	LinearLayout top_left;

	public String part1[];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The group serves as context for the progress dialog, the error dialog and the row
		// inflater, since this activity lives inside ParentProm's window.
		m_activity = getParent();

		pd = new TransparentProgressDialog(m_activity,
				getString(R.string.s_bekleyiniz), true);

		setContentView(R.layout.a_layout_list1);

		tv_baslik = (TopTextView) findViewById(R.id.tv_baslik);
		tv_baslik.setText(getString(R.string.s_promosyon));

		top_left = (LinearLayout) findViewById(R.id.top_left);
		// The back area is hidden because this list is the root of the group's stack.
		top_left.setVisibility(View.GONE);

		list = (JazzyListView) findViewById(R.id.list);
		list.setTransitionEffect(4);
		// When there are no rows, the list shows empty_list_view.
		list.setEmptyView(findViewById(R.id.empty_list_view));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent i = new Intent(m_activity, PromotionProduct.class);
				// The title and id passed on come from the tapped promotion itself, together with
				// the whole item.
				i.putExtra("title", results.get(position).getTitle());
				i.putExtra("main_id", results.get(position).getId());
				i.putExtra("item", results.get(position));
				// Starts PromotionProduct under manager id "tab2" and pushes its decor view, so
				// group back returns to this list.
				View view = ParentProm.group
						.getLocalActivityManager()
						.startActivity("tab2",
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
						.getDecorView();
				view.setId(ParentProm.tab2);
				ParentProm.group.replaceView(view);
			}
		});

		pd.show();
		new Connection().execute("");
	}

	@Override
	public void onBackPressed() {
		// Back here pops the root view, which finishes ParentProm.
		ParentProm.group.back();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ParentProm.group.back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class Connection extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... args) {
			try {
				String link = APP.online;
				URL url = new URL(link);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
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

				// Only an exact "ONLINE" status lets the promotions request go out. Anything else,
				// or any exception, returns "false" and leads to the retry dialog.
				if (webPage.contentEquals("ONLINE")) {
					XMLParser parser = new XMLParser();
					NodeList nl = null;

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					// Only the user's id is sent, or "" when there is no user, run through
					// base64Encode.
					nameValuePairs.add(new BasicNameValuePair("param1", APP
							.base64Encode(APP.main_user != null ? APP.main_user.id
									: "")));

					String xml = APP.post(nameValuePairs, APP.path
							+ "/get_promotions_android.php");
					if (xml != null && (!xml.contentEquals("fail"))) {
						// Strips text up to and including the first '>', such as an XML
						// declaration. With no '>' the reply is kept whole.
						String sub_xml = xml.substring(xml.indexOf(">") + 1);
						Document doc = parser.getDomElement(sub_xml);

						results = new ArrayList<PromotionItem>();
						if (doc != null)
							nl = doc.getElementsByTagName("row");
						for (int i = 0; i < nl.getLength(); i++) {
							Element e = (Element) nl.item(i);
							// Records in part1 are separated by "[##]".
							part1 = APP.base64Decode(parser.getValue(e, "part1"))
									.split("\\[##\\]");
						}

						// Fields within a record are separated by "[#]" and padded with "" up to
						// four, so "7[#]Combo" becomes an item with two empty trailing fields. An
						// empty payload gives one "" record and no items.
						if (!part1[0].contentEquals("")) {
							for (int i = 0; i < part1.length; i++) {
								String[] temp = part1[i].split("\\[#\\]");
								PromotionItem ai = new PromotionItem(
										temp.length > 0 ? temp[0] : "",
										temp.length > 1 ? temp[1] : "",
										temp.length > 2 ? temp[2] : "",
										temp.length > 3 ? temp[3] : "");
								results.add(ai);
							}
						}
						return "true";
					} else {
						return "false";
					}
				} else {
					return "false";
				}

			} catch (Exception e) {
				return "false";
			}
		}

		protected void onPostExecute(String result) {

			if (pd != null)
				pd.dismiss();

			// On success a new adapter is bound. On failure, retry reruns Connection with the
			// progress shown, and cancel only closes the dialog, leaving the list as it was.
			if (result.contentEquals("true")) {
				adapter = new lazy(results);
				list.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			} else {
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
								getResources().getString(R.string.s_yenile),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mMaterialDialog.dismiss();
										pd.show();
										new Connection().execute("");
									}
								})
						.setNegativeButton(
								getResources().getString(R.string.s_vazgec),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mMaterialDialog.dismiss();
									}
								})
						.setCanceledOnTouchOutside(true).show();
			}
		}
	}

	/**
	 * Row adapter over the parsed promotions; each row's id is its position.
	 */
	public class lazy extends BaseAdapter {

		private LayoutInflater inflater = null;
		private ArrayList<PromotionItem> data;

		public lazy(ArrayList<PromotionItem> d) {
			data = d;
			inflater = LayoutInflater.from(m_activity);
		}

		public int getCount() {
			return data.size();
		}

		public PromotionItem getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Rows are inflated once and reused with the ViewHolder kept in their tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.a_menu_row, null);

				holder.title = (MyTextView) convertView.findViewById(R.id.title);
				holder.desc = (MyTextView) convertView.findViewById(R.id.desc);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.title.setText(data.get(position).getTitle());
			// The second text line shows the item's size value, where the menu list shows a
			// description.
			holder.desc.setText(data.get(position).getSize());
			// Ion shows place_holder while the image loads and when it fails.
			Ion.with(holder.img)
					.placeholder(R.drawable.place_holder)
					.error(R.drawable.place_holder)
					.load(data.get(position).getImage());

			return convertView;
		}

		public class ViewHolder {
			MyTextView title;
			MyTextView desc;
			ImageView img;
		}
	}
}
