/*
 * Shows a venue's contact screen: opening hours, delivery notes, address, a map marker and
 * shortcuts to call, mail, route or open social pages. onCreate wires the click handlers, shows a
 * progress dialog and starts the Connection task. Connection first checks a status URL, then
 * downloads one XML row of Base64 fields into the shared arrays. On success onPostExecute calls
 * fillComponents, which fills the text, the pager and the map; on failure it shows an error
 * dialog. Handlers that read the downloaded fields return early while those fields are still null.
 */
package com.gallaza.moulinrouge.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.gallaza.moulinrouge.APP;
import com.gallaza.moulinrouge.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import me.drakeet.materialdialog.MaterialDialog;

import org.apache.http.NameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.extras.CustomViewPager;
import tr.brirovex.extras.GPSTracker;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TopTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class Contact extends FragmentActivity {
	private ImageView img_face, img_inst, img_left, img_right;
	private RelativeLayout lay_path;
	private static final String TAG_ROW = "row";
	private static final String TAG_ADDRESS = "part1";
	private static final String TAG_DELIVERY_TIMES = "part3";
	

	private TransparentProgressDialog pd;
	private Activity m_activity;
	private String URL = "/address_details.php";
	TopTextView tv_baslik;
	
	/**
	 * address is the '#'-split address field; index 7 is used as the mail recipient and index 8 as
	 * the phone number. adapterArray holds one "label#open-close" string per day, built by
	 * setHours.
	 */
	String[] address, adapterArray;
	/**
	 * Each entry holds six '#'-separated fields: open hour, open minute, hours to add, minutes to
	 * add, label and time format.
	 */
	String[] open_hours;
	/**
	 * points[0] and points[1] are parsed as the destination latitude and longitude in konumBul.
	 */
	public static String[] points;
	/**
	 * socials[0] is opened as the Facebook link and socials[1] as the Instagram link.
	 */
	public String[] socials;
	String detay, date, time, name, delivery_times, phone, kuafor;
	public String complete_adres;
	TextView description;
	private CirclePageIndicator indicator;
	ListView list;
	LazyAdapter adapter;
	private CustomViewPager pager;

	private MyTextView tv_address, tv_web;

	/**
	 * Device coordinates stay 0 unless the GPS tracker reports it can get a location.
	 */
	private double lat = 0;
	private double lon = 0;
	
	private GoogleMap googleHarita;
	private GPSTracker gps;
	private LatLng myLocation, dest;
	/**
	 * Holds the device position first when one is known, then the destination once the map exists.
	 */
	private ArrayList<LatLng> markerPoints;
	private Object marker;
	private double dlat, dlon;
	
	LinearLayout top_right, top_left;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_activity = this;
		this.setContentView(R.layout.a_layout_contact);
		pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
		
		pager = (CustomViewPager) findViewById(R.id.pager);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);

		
		tv_baslik = (TopTextView) findViewById(R.id.tv_baslik);
		tv_baslik.setText(getString(R.string.s_iletisim));
	
		img_face = (ImageView)findViewById(R.id.img_face);
		img_face.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// socials stays null until the background load succeeds, so taps before that do
				// nothing.
				if (socials == null) return;
				Intent i = new Intent(m_activity, Web.class);
				i.putExtra("baslik", "Facebook");
				i.putExtra("link", socials[0]);
				startActivity(i);				
			}
		});
		
		img_inst = (ImageView)findViewById(R.id.img_inst);
		img_inst.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (socials == null) return;
				Intent i = new Intent(m_activity, Web.class);
				i.putExtra("baslik", "Instagram");
				i.putExtra("link", socials[1]);
				startActivity(i);				
			}
		});
		
		img_left = (ImageView)findViewById(R.id.img_left);
		img_left.setImageResource(R.drawable.b_tel);
		top_left = (LinearLayout)findViewById(R.id.top_left);
		top_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				callDialog();				
			}
		});
		
		lay_path = (RelativeLayout)findViewById(R.id.lay_path);
		lay_path.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {	
// Path
				
				String uri = String.format(Locale.ENGLISH,"http://maps.google.com/maps?daddr=%f,%f (%s)", dlat, dlon, getString(R.string.app_name));
				Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(uri));
				// The Maps app is targeted by class name. If it is absent, an
				// ActivityNotFoundException falls back to any viewer for the URI, and if there is
				// none, a toast is shown.
				intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
				try{
					startActivity(intent);
				}catch(ActivityNotFoundException ex)
				{
					try{
						Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
						startActivity(unrestrictedIntent);
					}catch(ActivityNotFoundException innerEx){
						Toast.makeText(m_activity, "Google Haritalar y\u00fckl\u00fc de\u011fil...", Toast.LENGTH_LONG).show();
						}
					}
			}
		});
		
		tv_address = (MyTextView)findViewById(R.id.tv_address);
		tv_web = (MyTextView)findViewById(R.id.tv_web);
		tv_web.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			// web
				
				Intent i = new Intent(m_activity, Web.class);
				i.putExtra("baslik", getString(R.string.app_name));
				i.putExtra("link", "http://www.restaurant.example");
				startActivity(i);				
			}
		});

		img_right = (ImageView)findViewById(R.id.img_right);
		img_right.setImageResource(R.drawable.b_mail);
		top_right = (LinearLayout)findViewById(R.id.top_right);
		top_right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (address == null) return;
				// EXTRA_EMAIL expects a String array, so the single address is wrapped in one.
				String to[] = {address[7]};
				Intent email = new Intent(Intent.ACTION_SENDTO);
				email.setData(Uri.parse("mailto:"));
				email.putExtra(Intent.EXTRA_EMAIL, to);
				email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Mobile");
				startActivity(email);				
			}
		});

		// The dialog stays up until onPostExecute dismisses it, whatever the result.
		pd.show();
		new Connection().execute("");
	}	

	/**
	 * Runs on the UI thread from onPostExecute, only after the fields are filled. setHours must
	 * come before setupJazziness because pager page 0 reads adapterArray. gps and markerPoints
	 * must exist before konumBul uses them.
	 */
	public void fillComponents() {
		tv_address.setText(complete_adres);
		setHours();
		setupJazziness();
		
		gps = new GPSTracker(m_activity);	
		markerPoints = new ArrayList<LatLng>();
		konumBul();
	}
	
	/**
	 * Records the device location if available, then parses the destination from points. A
	 * non-numeric value throws NumberFormatException here on the UI thread. The map fragment is
	 * looked up only while googleHarita is null, and getMap may return null, in which case no
	 * marker or camera move happens. The camera zooms to level 14 on the destination.
	 */
	private void konumBul() {
		if (gps.canGetLocation()) {
			lat = gps.getLatitude();
			lon = gps.getLongitude();
			myLocation = new LatLng(lat, lon);
			markerPoints.add(myLocation);
		}
		
		dlat = Double.parseDouble(points[0]);
		dlon = Double.parseDouble(points[1]);
		
		marker = null;
		
		if (googleHarita == null) {
			googleHarita = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.haritafragment1)).getMap();
			if (googleHarita != null) {
				googleHarita.setMyLocationEnabled(true);	
				googleHarita.getUiSettings().setZoomControlsEnabled(true); // Zoom
				dest = new LatLng(dlat, dlon);
				markerPoints.add(dest);
				marker = googleHarita.addMarker(new MarkerOptions().position(dest).title(getString(R.string.app_name))								
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.redmappin)));
				googleHarita.animateCamera(CameraUpdateFactory.newLatLngZoom(dest,	14));
			}
		}
	}
	
	/**
	 * Turns each open_hours entry into "label#open-close". For example "9#30#8#0#Monday#Format24"
	 * gives openHour "9:30" and formatTime24 returns "09:30#17:30", so the result is
	 * "Monday#09:30-17:30". Only the exact text "Format12" selects the 12-hour formatter.
	 */
	public void setHours() {
		adapterArray = new String[open_hours.length];

		for (int i = 0; i < open_hours.length; i++) {
			String[] day = open_hours[i].split("#");
			String timeFormat = day[5];
			String openHour = day[0] + ":" + day[1];
			String[] workingHour;
			
			if (timeFormat.contentEquals("Format12"))
				workingHour = formatTime12(openHour, Integer.parseInt(day[2]),
						Integer.parseInt(day[3])).split("#");
			else {
				workingHour = formatTime24(openHour, Integer.parseInt(day[2]),
						Integer.parseInt(day[3])).split("#");
			}
			adapterArray[i] = day[4] + "#" + workingHour[0] + "-"+ workingHour[1];
		}
	}
	
	/**
	 * Parses "H:mm", adds the hours and minutes through a Calendar, and formats both times as
	 * "hh:mm aa" in the default locale. For example "9:30" plus 8 and 0 gives "09:30 AM#05:30 PM".
	 * Adding past midnight wraps, so "20:00" plus 6 gives "02:00 AM". A ParseException returns "".
	 */
	public String formatTime12(String time, int addHour, int addMinute) {
		String result = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("H:mm");
			Date openDate = sdf.parse(time);
			Calendar gc = new GregorianCalendar();
			gc.setTime(openDate);
			gc.add(Calendar.HOUR, addHour);
			gc.add(Calendar.MINUTE, addMinute);
			Date closeDate = gc.getTime();
			String open = new SimpleDateFormat("hh:mm aa").format(openDate);
			String close = new SimpleDateFormat("hh:mm aa").format(closeDate);
			result = open + "#" + close;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same arithmetic as formatTime12, but the output is in 24-hour "HH:mm". For example "22:00"
	 * plus 3 and 30 gives "22:00#01:30". An unparsable time returns "".
	 */
	public String formatTime24(String time, int addHour, int addMinute) {
		String result = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			Date openDate = sdf.parse(time);
			Calendar gc = new GregorianCalendar();
			gc.setTime(openDate);
			gc.add(Calendar.HOUR, addHour);
			gc.add(Calendar.MINUTE, addMinute);
			Date closeDate = gc.getTime();
			String open = new SimpleDateFormat("HH:mm").format(openDate);
			String close = new SimpleDateFormat("HH:mm").format(closeDate);
			result = open + "#" + close;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

	private void setupJazziness() {
// Pager
		
		pager.setAdapter(new MainAdapter());
		pager.setPageMargin(0);
		// The indicator is bound after the adapter is set so that it reads the page count of two.
		indicator.setViewPager(pager);
	}
	
	/**
	 * Returns silently before the data has loaded. ACTION_DIAL only pre-fills the dialer with
	 * address[8], which is also shown as the number text. Back cancels the dialog, but a touch
	 * outside it does not.
	 */
	public void callDialog() {
		if (address == null) return;
		final Dialog callDialog = new Dialog(m_activity);
		callDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		callDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		callDialog.setContentView(R.layout.a_dialog_call);
		callDialog.setCancelable(true);
		callDialog.setCanceledOnTouchOutside(false);

		TextView tv_cancel = (TextView) callDialog.findViewById(R.id.tv_cancel);
		tv_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callDialog.dismiss();
			}
		});

		TextView tv_call = (TextView) callDialog.findViewById(R.id.tv_call);
		tv_call.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
						+ address[8]));
				startActivity(i);
				callDialog.dismiss();
			}
		});

		TextView txt_no = (TextView) callDialog.findViewById(R.id.txt_no);
		txt_no.setText(address[8]);
		
		callDialog.show();
	}
	
	/**
	 * Two fixed pages. Page 0 lists adapterArray through LazyAdapter, and page 1 shows
	 * delivery_times. instantiateItem returns the inflated view itself as the page key, which is
	 * why isViewFromObject compares by identity. destroyItem casts to LinearLayout, so both page
	 * layouts need a LinearLayout root.
	 */
	private class MainAdapter extends PagerAdapter {
		private LayoutInflater inflater;
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			inflater = (LayoutInflater) m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View itemView;
			
			if (position == 0) {
				itemView = inflater.inflate(R.layout.a_contact_page_one, container, false);
				list = (ListView) itemView.findViewById(R.id.list);
				adapter = new LazyAdapter(m_activity,	adapterArray);
				list.setAdapter(adapter);
			} else {
				itemView = inflater.inflate(R.layout.a_contact_page_two, container, false);
				description = (TextView) itemView.findViewById(R.id.textView1);
				description.setText(delivery_times);
			}
			container.addView(itemView);
			return itemView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object obj) {
			container.removeView((LinearLayout) obj);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}
	
	/**
	 * Each data item is split on '#' into a title and an hours string. A recycled convertView is
	 * reused, and only its two texts are replaced.
	 */
	public class LazyAdapter extends BaseAdapter {
		private String[] data;
		private LayoutInflater inflater = null;

		public LazyAdapter(Activity a, String[] dat) {
			data = dat;
			inflater = (LayoutInflater) m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return data.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			// An item without '#' leaves info with one element, and info[1] then throws.
			String[] info = data[position].split("#");
			
			if (convertView == null)
				vi = inflater.inflate(R.layout.a_pager_page1_row, null);
			
			TextView title = (TextView) vi.findViewById(R.id.textView1);
			TextView hours = (TextView) vi.findViewById(R.id.textView2);
			
			title.setText(info[0]);
			hours.setText(info[1]);
			return vi;
		}

	}
	
	/**
	 * Returns the string "true" only when the status page and the data request both succeed and at
	 * least one row is read; otherwise it returns "false".
	 */
	private class Connection extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... args) {
			String s = "false";
			try {
				String link = APP.online;
				URL url = new URL(link);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// Timeouts apply to the status check only; the APP.post request sets its own.
				conn.setReadTimeout(10000 /* milliseconds */);
				conn.setConnectTimeout(15000 /* milliseconds */);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();
				final InputStream is = conn.getInputStream();
				BufferedReader r = new BufferedReader(new InputStreamReader(is,	"UTF-8"));
				String webPage = "";
				String data = "";
				// readLine drops line breaks, so the body is compared as one joined string, which
				// must be exactly "ONLINE".
				while ((data = r.readLine()) != null) {
					webPage += data;
				}
				r.close();
				conn.disconnect();
				if (webPage.contentEquals("ONLINE")) {
					XMLParser parser = new XMLParser();
					Document doc = null;
					String xml = null;
					Element e = null;
					NodeList nl = null;
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					
					// No parameters are posted; the endpoint is built from APP.path.
					xml = APP.post(nameValuePairs, APP.path + "/address_details_android.php");

					if (xml != null && !xml.contentEquals("fail")) {
						// Drops everything up to and including the first '>'. With no '>', indexOf
						// is -1 and the whole string is kept.
						String responseBody = xml.substring(xml.indexOf(">") + 1);
						doc = parser.getDomElement(responseBody);
						if (doc != null) {
							// If parsing fails, nl stays null and the loop below throws; the catch
							// then returns "false".
							nl = doc.getElementsByTagName(TAG_ROW);
						}
						// Each row overwrites every field, so with several rows only the last
						// one's data survives; with none the result stays "false".
						for (int i = 0; i < nl.getLength(); i++) {
							e = (Element) nl.item(i);
							address = APP.base64Decode(parser.getValue(e, TAG_ADDRESS)).split("#");
							// The regex splits on the literal "#?#", so single '#' inside a day
							// entry stays for setHours to split.
							open_hours = APP.base64Decode(parser.getValue(e, "part2")).split("#\\?#");
							delivery_times = APP.base64Decode(parser.getValue(e, TAG_DELIVERY_TIMES));
							points = APP.base64Decode(parser.getValue(e, "part4")).split("#");
							// The regex splits on the literal three characters "[#]".
							socials = APP.base64Decode(parser.getValue(e, "part5")).split("\\[#\\]");
							complete_adres = APP.base64Decode(parser.getValue(e, "part6"));
						}
						if (nl.getLength() > 0)
							s = "true";
					} else
						s = "false";
				} else
					s = "false";
			} catch (Exception e1) {
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			if (pd != null)
				pd.dismiss();
			// A "false" result can follow a caught exception that came after some fields were
			// already assigned; only the result string decides which branch runs.
			if (result.contentEquals("true")) {
				fillComponents();
			} else {
				// The dialog only reports the failure; the OK button closes it and nothing retries
				// the download.
				final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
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
								})
						.setCanceledOnTouchOutside(true).show();
			}
		}
	}

}
