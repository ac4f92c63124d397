/*
 * Lists the signed-in user's saved addresses and opens AddressSingle to add or edit one. Each
 * onResume shows a progress dialog and runs Connection. Connection first fetches APP.online and
 * goes on only if the body is exactly "ONLINE". It then posts the base64-encoded user id to
 * get_address_list.php and turns the delimited reply into AddressItem objects. onPostExecute
 * either binds them through the lazy adapter or shows an error dialog. Because loading happens in
 * onResume, coming back from AddressSingle reloads the list.
 */
package com.gallaza.moulinrouge.app;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

import tr.brirovex.classes.AddressItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TopTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class MyAddresses extends Activity {
        private Activity m_activity;
        LinearLayout top_left;
        LinearLayout top_right;
        public lazy adapter;
        /**
         * Filled on the background thread; the adapter and the row click handler read it on the
         * main thread once loading has finished.
         */
        ArrayList<AddressItem> results;
        JazzyListView list;
        /**
         * Holds the address records from the last "row" element parsed, split on "[##]".
         */
        public String respPart1[];
        public String respPart2;    
        TopTextView tv_baslik;
        private TransparentProgressDialog pd;
        
        @Override
        protected void onResume() {
                super.onResume();
                // pd is created in onCreate, which always runs before the first onResume.
                pd.show();

        	// A new task is created each time because an AsyncTask instance can only be executed
        	// once.
        	new Connection().execute("");          
        }
        
        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                m_activity = this;
                setContentView(R.layout.a_layout_list2);
                pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
                
                tv_baslik = (TopTextView)findViewById(R.id.tv_baslik);
                tv_baslik.setText(getString(R.string.s_adreslerim));
                top_left = (LinearLayout)findViewById(R.id.top_left);
                top_left.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						MyAddresses.this.finish();
					}
				});
                
                
                top_right = (LinearLayout)findViewById(R.id.top_right);
                top_right.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
		            	// call_type "0" opens an empty form for a new address; "1" (below) passes
		            	// the chosen item's fields for editing.
		            	Intent i = new Intent(m_activity,AddressSingle.class);
		        		i.putExtra("call_type", "0"); 
		        		startActivity(i);
					}
				});
                
                
                list = (JazzyListView) findViewById(R.id.list);
                list.setTransitionEffect(4);                
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                 public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                     	Intent i = new Intent(m_activity,AddressSingle.class);
                		i.putExtra("call_type", "1"); 
                		// Position indexes results directly because the adapter wraps that same
                		// list.
                		i.putExtra("s_id", results.get(position).getId()); 
                		i.putExtra("s_title", results.get(position).getTitle()); 
                		i.putExtra("s_line1", results.get(position).getLine1()); 
                		i.putExtra("s_line2", results.get(position).getLine2()); 
                		i.putExtra("s_post", results.get(position).getPost()); 
                		i.putExtra("s_more", results.get(position).getAdditional()); 
                		i.putExtra("s_city", results.get(position).getCity()); 
                		i.putExtra("s_city_sub", results.get(position).getSub()); 
	    
                		startActivity(i);                       	
                 }});
                
                
        }
        
        
        /**
         * Adapter over the loaded list. It keeps a reference to the list rather than a copy, and
         * uses the position as the item id.
         */
        public class lazy extends BaseAdapter {
                
                private ArrayList<AddressItem> data;
                
                private LayoutInflater inflater=null;
                 public lazy(ArrayList<AddressItem> d) {
                        data = d;
                        inflater = LayoutInflater.from(m_activity);
                }

                public int getCount() {
                        return data.size(); }
                
                public AddressItem getItem(int position) {
                        return data.get(position); }
                
                public long getItemId(int position) {
                        return position; }
                
                /**
                 * Reuses recycled row views: on first inflation the child views are looked up once
                 * and cached in the row's tag. After that only the texts are reset.
                 */
                public View getView(int position, View convertView, ViewGroup parent) {
                        
                	ViewHolder  holder;
            	    if ( convertView == null ) {
            		    holder = new ViewHolder();
            		    convertView = inflater.inflate(R.layout.a_my_addresses_row, null);
            		   
            			holder.title = (MyTextView) convertView.findViewById(R.id.title);
            			holder.address = (MyTextView) convertView.findViewById(R.id.address);
            			holder.date = (MyTextView) convertView.findViewById(R.id.date);
        		        holder.city = (MyTextView) convertView.findViewById(R.id.city);
            		    holder.img = (ImageView)convertView.findViewById(R.id.img);
            		    
            		    convertView.setTag(holder);
            	    }
            	    else 
            		    holder = (ViewHolder)convertView.getTag();
            		
            	   holder.title.setText(data.get(position).getTitle());  
            	   holder.address.setText(data.get(position).getComplete()); 
            	   holder.date.setText(data.get(position).getDate());
            	   // For example, sub "Kadikoy" with city "Istanbul" shows as "Kadikoy /
            	   // Istanbul".
            	   holder.city.setText(data.get(position).getSub() + " / " + data.get(position).getCity());
               
            	   return convertView;
                }
                
                public class ViewHolder {          		
            		MyTextView title;
            		MyTextView address;
            		MyTextView date;
            		MyTextView city;
            	    ImageView img;
                }
        }
        
        
        
        private class Connection extends AsyncTask<String, Void, String> {
        	
        	@Override
        	protected String doInBackground(String... params) {
        		// Stays "false" unless the whole parse path completes. Any exception is swallowed
        		// by the catch at the end and also leaves it "false".
        		String respond = "false";
        		try {
        		    String link = APP.online;                        
        		    HttpURLConnection conn = (HttpURLConnection) new URL(link).openConnection();
        		    conn.setReadTimeout(10000 /*milliseconds*/);
        		    conn.setConnectTimeout(15000 /*milliseconds*/);
        		    conn.setRequestMethod("GET");
        		    conn.setDoInput(true);
        		    conn.connect();
        		    
        		    InputStream is = conn.getInputStream();
        		    String data = "";
        		    
        		    String webPage = "";
        		    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        		    while ((data = reader.readLine()) != null){
        		    	  webPage += data;
        		    }        		   
        		    reader.close();
        		    conn.disconnect();
        		    if(webPage.contentEquals("ONLINE")) {

	        			 XMLParser parser = new XMLParser();
	        		     Document doc = null;
	        		     NodeList nl = null;
	        		     
	        		     List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        		     nameValuePairs.add(new BasicNameValuePair("param1",APP.base64Encode(APP.main_user.id)));
	        		     String xml =  APP.post(nameValuePairs,APP.path+"/account_panel/get_address_list.php");
					     // A null reply or the literal "fail" is treated as a failure and leaves
					     // respond "false".
					     if(xml != null && !xml.contentEquals("fail")) {
					    	// Drops everything up to and including the first '>', such as a
					    	// leading XML declaration, before parsing.
					    	String responseBody = xml.substring(xml.indexOf(">")+1);
							doc = parser.getDomElement(responseBody);
						  	results = new ArrayList<AddressItem>();
						  	// If parsing fails, nl stays null; the loop below then throws, and the
						  	// task reports "false".
						  	if(doc != null) { 				        			
							  	nl = doc.getElementsByTagName("row");
						  	}
						  	
							respPart1 = null;
							// Each iteration overwrites respPart1 and respPart2, so only the last
							// row's data is used.
							for (int i = 0; i < nl.getLength(); i++) {
							    Element e = (Element) nl.item(i);
								respPart1 = APP.base64Decode(parser.getValue(e, "part1")).split("\\[##\\]");
							    respPart2= APP.base64Decode(parser.getValue(e, "part2"));	
							}							
						  	
							// If there were no rows, respPart1 is still null and this throws,
							// giving "false". An empty part1 splits to [""], which yields no items
							// but still returns "true" with an empty list.
							if (!respPart1[0].contentEquals("")) {
						    	for (int i=0; i<respPart1.length; i++) {
						    		String[] temp = respPart1[i].split("\\[#\\]");
						    		// Fields map by position onto the ten constructor arguments,
						    		// and missing ones become "". split also drops trailing empty
						    		// fields, so "a[#]b" fills only the first two.
						    		AddressItem ai = new AddressItem(temp.length > 0 ? temp[0] : "",temp.length > 1 ? temp[1] : "",temp.length > 2 ? temp[2] : "",temp.length > 3 ? temp[3] : "",temp.length > 4 ? temp[4] : "",temp.length > 5 ? temp[5] : "",temp.length > 6 ? temp[6] : "",temp.length > 7 ? temp[7] : "",temp.length > 8 ? temp[8] : "",temp.length > 9 ? temp[9] : "");
						    		results.add(ai);			    	
						    	} 
						  	}
						  	respond = "true";
					  	} 
		        	   }        			
        		    
        	} catch (Exception e) { }
        	  return respond;
        	}
        	
        	@Override
        	protected void onPostExecute(String respond) {	        	  
          		

     		   if(pd != null) { pd.dismiss(); }
     			if(respond.contentEquals("true")) {			
     				// A new adapter is built on each successful load, so the list always shows the
     				// latest results.
     				adapter = new lazy(results);
	      			list.setAdapter(adapter);
	    			adapter.notifyDataSetChanged();
     			} else {
    				// Shown whenever the online check, the request or the parse failed; tapping
    				// the button only closes the dialog.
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
