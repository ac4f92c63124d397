/*
 * Shows a list of terms and conditions fetched from the server. onCreate shows a progress dialog
 * and starts a background task. The task checks a status URL, posts to a terms endpoint and fills
 * the parallel titles and descs arrays from base64-decoded, delimiter-split XML. On success
 * onPostExecute attaches the adapter, which reads titles directly, so the arrays must be filled
 * before it is set. On failure an error dialog appears unless the activity is finishing. Tapping a
 * row opens a dialog with that row's title and description.
 */
package com.gallaza.moulinrouge.app;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.gallaza.moulinrouge.APP;
import com.gallaza.moulinrouge.R;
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

import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TopTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class Terms extends Activity {

	/**
	 * titles and descs are parallel: index i of each comes from the same entry, and both are
	 * filled on the background thread before the adapter is attached.
	 */
	String[] titles;
	String[] descs;

	private Activity m_activity;
	JazzyListView list;
	
	TopTextView tv_baslik;
	LinearLayout top_left;
	
	private TransparentProgressDialog pd;
	public lazy adapter;
	/**
	 * Holds the decoded part1 text split on "[##]", one element per term entry.
	 */
	public String respPart1[];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_activity = this;
		setContentView(R.layout.a_layout_list1);
		
		// The dialog is shown just before the task starts, and onPostExecute dismisses it in both
		// outcomes.
		pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
		
		tv_baslik = (TopTextView)findViewById(R.id.tv_baslik);
		tv_baslik.setText(getString(R.string.s_kosullar));
		
		top_left = (LinearLayout)findViewById(R.id.top_left);
		// The top-left area works as a back button and simply closes this activity.
		top_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		list = (JazzyListView)findViewById(R.id.list);
		list.setBackgroundResource(R.color.a_main11);
		list.setTransitionEffect(4);
		// The empty view stays visible until an adapter with at least one row is set.
		list.setEmptyView(findViewById(R.id.empty_list_view));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				// position indexes titles and descs directly, which holds because each adapter row
				// maps one-to-one onto those arrays.
				final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
				mMaterialDialog.setTitle(titles[position])
				.setMessage(descs[position])
				.setPositiveButton(getResources().getString(R.string.s_tamam), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mMaterialDialog.dismiss();
					}
				}).setCanceledOnTouchOutside(true).show();
			}
		});
		
		pd.show();
		// doInBackground never reads the empty-string argument.
		new Connection().execute("");
	}
	
	private class Connection extends AsyncTask<String, Void, String> {
	    HttpURLConnection conn;

	    @Override
		protected String doInBackground(String... params) {
		    // The outcome is passed as the string "true" or "false". It stays "false" on any
		    // exception, a non-ONLINE status or an empty decoded text, and onPostExecute turns
		    // that into the error dialog.
		    String result = "false";
			
			try {
				String link = APP.online;
				URL url = new URL(link);  
				conn = (HttpURLConnection) url.openConnection();
				// Timeouts are in milliseconds: 15 seconds to connect, 10 seconds to read.
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String webPage = "", data = "";
				// readLine drops line terminators, so a body of "ONLINE" followed by a newline
				// still matches exactly below.
				while ((data = rd.readLine()) != null) {
					webPage += data;
				}
				rd.close();
				conn.disconnect();
				// the terms are only requested when the server reports itself online
				if(webPage.contentEquals("ONLINE")){
				    XMLParser parser = new XMLParser();
				    
				    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				    nameValuePairs.add(new BasicNameValuePair("param1", "A"));
				    String responseBody = APP.post(nameValuePairs, APP.path + "/get_term_conditions.php");
				    
				    if(responseBody != null && !responseBody.contentEquals("fail")) {
				    	// Everything up to and including the first '>' is dropped, so "<?xml
				    	// version=\"1.0\"?><rows>..." becomes "<rows>...". If there is no '>',
				    	// indexOf gives -1 and the whole string is kept.
				    	String xml = responseBody.substring(responseBody.indexOf(">") + 1);
					    
					    Document doc = parser.getDomElement(xml);
					    NodeList nl = null;
					    if(doc != null) nl = doc.getElementsByTagName("row");
					     
					    for (int i = 0; i < nl.getLength(); i++) {
					    	Element e = (Element) nl.item(i);
					    	
					    	// The brackets are escaped because split takes a regex, so the literal
					    	// text "[##]" is the separator.
					    	respPart1 = APP.base64Decode(parser.getValue(e, "part1")).split("\\[##\\]");
					    }
					    
					    // Splitting an empty string yields a single empty element, so empty
					    // decoded text fails this test, leaves result "false" and ends in the
					    // error dialog.
					    if(!respPart1[0].contentEquals("")) {
					    	titles = new String[respPart1.length];
					    	descs = new String[respPart1.length];
					    	for(int i = 0; i < respPart1.length; i++) {
					    		// Each entry is split on the literal "[#]": "Delivery[#]Orders
					    		// arrive in time" gives title "Delivery" and description "Orders
					    		// arrive in time". An entry without the separator gets an empty
					    		// description.
					    		String terms[] = respPart1[i].split("\\[#\\]");
					    		titles[i] = (terms.length > 0) ? terms[0] : "";
					    		descs[i] = (terms.length > 1) ? terms[1] : "";
					    	}
					        result = "true";
					    }
				    }
				}
			} catch (Exception e) {
				
			}
			
			return result;
		}
		
		@Override
	    protected void onPostExecute(String result) {
			// The progress dialog is dismissed first, so it never stays over either the list or
			// the error dialog.
			if(pd != null) pd.dismiss();
			
			if(result.contentEquals("true")){
				adapter = new lazy();
				list.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
			else if(!isFinishing()){
				final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
				mMaterialDialog.setTitle(getResources().getString(R.string.s_baglanti_hatasi))
				.setMessage(getResources().getString(R.string.s_tekrar_deneyiniz))
				.setPositiveButton(getResources().getString(R.string.s_tamam), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mMaterialDialog.dismiss();
					}
				}).setCanceledOnTouchOutside(true).show();
			}
	    }
	}
	
	/**
	 * The adapter keeps no data of its own: the row count and text come from the outer titles
	 * array.
	 */
	public class lazy extends BaseAdapter {
        private Activity activity;
        private LayoutInflater inflater=null;
        
        public lazy() {
             inflater = LayoutInflater.from(m_activity);
        }

        public int getCount() {
            return titles.length;
        }

        public Object getItem(int position) {
            return titles[position];
        }

        public long getItemId(int position) {
            return position;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            ViewHolder holder;
            // Only a new row inflates the layout and caches its views in a holder. A recycled row
            // reuses the holder stored in its tag.
            if(convertView == null) {
                vi = inflater.inflate(R.layout.a_terms_row, null);
                holder=new ViewHolder();

                holder.tv_pos=(MyTextView)vi.findViewById(R.id.tv_pos);
                holder.tv_title=(MyTextView)vi.findViewById(R.id.tv_title);

                vi.setTag(holder);
            } else {
                 holder=(ViewHolder)vi.getTag();
            }

            // Numbers are shown 1-based, so position 0 displays "1".
            holder.tv_pos.setText(position+1+"");
            holder.tv_title.setText(titles[position]);

            return vi;
        }

         public class ViewHolder{
        	 MyTextView tv_pos;
        	 MyTextView tv_title;
        }
    }
}
