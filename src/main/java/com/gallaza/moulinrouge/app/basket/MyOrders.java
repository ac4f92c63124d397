/*
 * Lists the signed-in user's past orders inside the basket activity group. onCreate shows a
 * progress dialog and launches a background task that checks a status URL and posts the user id to
 * an orders endpoint. The task turns each XML row into a MyOrdersItem stored in results.
 * onPostExecute then binds those items through the adapter or shows an error dialog. Every form of
 * back navigation goes to ParentBasket.group, so the group's view history decides what appears
 * next.
 */
package com.gallaza.moulinrouge.app.basket;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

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

import tr.brirovex.classes.MyOrdersItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TopTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class MyOrders extends Activity {
	
	TopTextView tv_baslik;
	
	MyTextView tv_user;
	
	LinearLayout top_left;
	
	private Activity m_activity;
	JazzyListView list;
	
	/**
	 * The list is filled on the background thread and read in onPostExecute. Each run replaces it
	 * with a new list, which the adapter then holds by reference.
	 */
	ArrayList<MyOrdersItem> results;
	
	private TransparentProgressDialog pd;
	public lazy adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Dialogs and the inflater are built on the parent activity, the group hosting this
		// screen, because this activity runs embedded in the group's window.
		m_activity = getParent();
		setContentView(R.layout.a_layout_list3);
		
		pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz) , true);
				
		tv_user = (MyTextView)findViewById(R.id.tv_user);
		// The layout may lack tv_user. When present, it shows the signed-in user's email, or the
		// guest string when there is no user.
		if(tv_user != null) {
			tv_user.setText(APP.main_user != null ? APP.main_user.email : getString(R.string.s_misafir));
		}
		
		tv_baslik = (TopTextView)findViewById(R.id.tv_baslik);
		// The title is set from the t_orders string resource.
		tv_baslik.setText(getString(R.string.t_orders));
		
		top_left = (LinearLayout)findViewById(R.id.top_left);
		// The back arrow pops this view from the group's history instead of finishing the
		// activity.
		top_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ParentBasket.group.back();
			}
		});
		
		list = (JazzyListView)findViewById(R.id.list);
		list.setTransitionEffect(4);
		
		pd.show();
		new Connection().execute("");	
	}
	
	/**
	 * Hardware back also pops the group's history rather than finishing this embedded activity.
	 */
	@Override
	public void onBackPressed() {
		ParentBasket.group.back();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the default handling that would finish the
		// activity never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ParentBasket.group.back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private class Connection extends AsyncTask<String, Void, String> {
	    HttpURLConnection conn;

	    @Override
		protected String doInBackground(String... params) {
		    // The string flag stays "false" on any exception, a non-ONLINE status or a "fail"
		    // response, and onPostExecute then shows the error dialog.
		    String result = "false";
			
			try {
				String link = APP.online;
				URL url = new URL(link);  
				conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String webPage = "", data = "";
				while ((data = rd.readLine()) != null) {
					webPage += data;
				}
				rd.close();
				conn.disconnect();
				// the orders are only requested when the server reports itself online
				if(webPage.contentEquals("ONLINE")){
				    XMLParser parser = new XMLParser();
				    
				    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			        // The signed-in user's id is sent as the "id" form field to select whose
			        // orders come back.
			        nameValuePairs.add(new BasicNameValuePair("id", APP.main_user.id));
			        String responseBody = APP.post(nameValuePairs, APP.path + "/get_orders.php");
			        
			        // The list is created before the response is checked. A "fail" response
			        // therefore leaves it empty, with result still "false".
			        results = new ArrayList<MyOrdersItem>();
			        
			        if(responseBody != null && !responseBody.contentEquals("fail")) {
			        	// The prefix through the first '>' is removed, for example an XML
			        	// declaration, leaving the document root for the parser.
			        	String xml = responseBody.substring(responseBody.indexOf(">") + 1);
			        	
			        	Document doc = parser.getDomElement(xml);
				        NodeList nl = null;
				        if(doc != null) nl = doc.getElementsByTagName("row");
				         
				        for (int i = 0; i < nl.getLength(); i++) {
				        	Element e = (Element) nl.item(i);
				        	// The tags part through part5 map in order to date, time, items,
				        	// method, type and amount, and the constructor below takes them in
				        	// that order.
				        	String date = parser.getValue(e, "part");
				        	String time = parser.getValue(e, "part1");
				        	String items = parser.getValue(e, "part2");
				            String method = parser.getValue(e, "part3");
				            String type = parser.getValue(e, "part4");
				            String amount = parser.getValue(e, "part5");
				            
				            MyOrdersItem oi = new MyOrdersItem(date, time, items, method, type, amount);
				        	
				            results.add(oi);
				        }
				        
				        // A response with zero rows still counts as success: the list shows no
				        // rows and no error dialog appears.
				        result = "true";
			        }
				}
			} catch (Exception e) {
				
			}
			
			return result;
		}
		
		@Override
	    protected void onPostExecute(String result) {
			if(pd != null) pd.dismiss();
			
			if(result.contentEquals("true")){
				adapter = new lazy(results);
				list.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
			else{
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

	public class lazy extends BaseAdapter {
        private LayoutInflater inflater = null;
        /**
         * The adapter holds the same list object as results, not a copy.
         */
        private ArrayList<MyOrdersItem> data;
        
        public lazy(ArrayList<MyOrdersItem> arr) {
        	data = arr;
            inflater = LayoutInflater.from(m_activity);
        }

        public int getCount() {
            return data.size();
        }
        public MyOrdersItem getItem(int position) {
            return data.get(position);
        }
        public long getItemId(int position) {
            return position;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            ViewHolder holder;
            if(convertView == null) {
                vi = inflater.inflate(R.layout.a_my_orders_row, null);
                holder=new ViewHolder();

                holder.price=(MyTextView)vi.findViewById(R.id.price);
                holder.date=(MyTextView)vi.findViewById(R.id.date);
                holder.time=(MyTextView)vi.findViewById(R.id.time);
                holder.type=(MyTextView)vi.findViewById(R.id.type);
                holder.payment=(MyTextView)vi.findViewById(R.id.payment);
                holder.items=(TextView)vi.findViewById(R.id.items);

                vi.setTag(holder);
            } else {
                 holder=(ViewHolder)vi.getTag();
            }

            // The amount is shown as stored, prefixed with the pound sign, so "12.50" displays as
            // "£12.50".
            holder.price.setText("\u00A3" + data.get(position).getAmount());
            holder.date.setText(data.get(position).getDate());
            holder.time.setText(data.get(position).getTime());
            holder.type.setText(data.get(position).getType());
            holder.payment.setText(data.get(position).getMethod());
            holder.items.setText(data.get(position).getData());

            return vi;
        }

         public class ViewHolder{
        	 MyTextView price;
        	 MyTextView date, time, type, payment;
        	 TextView items;
        }
    }
}
