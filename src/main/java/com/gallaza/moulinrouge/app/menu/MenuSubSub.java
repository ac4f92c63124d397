/*
 * Shows one menu product inside a parent activity group, loads its sizes, prices and options from
 * the server, and lets the user choose a size, required choices, extras, a free-text request and a
 * quantity before adding it to the basket. onCreate wires the views and starts Connection, whose
 * result fills part1 and part2. onPostExecute then builds the option rows with fillSelection and
 * the price line with fillPrices or part1[0]. The dialogs write choices into the shared options
 * list and the tapped row in selected_view, writePrices recomputes the total, and addItem joins
 * everything into two '#'-separated strings for Main.addToBasket.
 */
package com.gallaza.moulinrouge.app.menu;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.koushikdutta.ion.Ion;
import com.gallaza.moulinrouge.APP;
import com.gallaza.moulinrouge.R;
import com.gallaza.moulinrouge.app.Main;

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

import tr.brirovex.classes.MenuSubItem;
import tr.brirovex.classes.ProductOptionItem;
import tr.brirovex.classes.ProductSizeItem;
import tr.brirovex.extras.ActionEditText;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TopTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class MenuSubSub extends ActivityGroup {

	ImageView img;
	ImageView img_plus, img_subtract;
	/**
	 * Shown only when the product has several sizes, marking the price line as tappable.
	 */
	ImageView img_drop;

	MyTextView tv_title, tv_desc, tv_count, tv_total, tv_price;
	TopTextView tv_baslik;
	String baslik = "";
	/**
	 * The product passed in as the serializable "item" extra; its id is sent in the detail request
	 * and leads the basket entry.
	 */
	MenuSubItem item;
	/**
	 * The hosting group activity; dialogs and the progress dialog are built on it because this
	 * activity runs embedded in the group.
	 */
	Activity m_activity;
	LinearLayout lay_add, lay_main, top_left;
	/**
	 * One entry per row in lay_main, in the same order, so index i here matches child i there;
	 * fillSelection always appends the free-text request entry last.
	 */
	ArrayList<ProductOptionItem> options;
	/**
	 * Built by fillPrices, only when multi_price is true.
	 */
	ArrayList<ProductSizeItem> sizes;
	TransparentProgressDialog pd;

	/**
	 * part1 holds entries split on "[##]", each a "[#]"-separated name, price and extra; part2
	 * holds option entries split on "[###]", or "NOPOPUPMENU" as its first entry when there are
	 * none.
	 */
	String[] part1;
	String[] part2;
	String part3;
	String main_id;

	/**
	 * Unit price of the chosen size, or the single price; writePrices uses (item_price +
	 * extras_price) * count.
	 */
	private double item_price,total;
	
	/**
	 * True when part1 has several entries or its first entry contains "[#]"; then tapping the
	 * price opens sizeDialog and addItem prefixes the size name.
	 */
	boolean multi_price = false;
	boolean is_have_popup = false;
	/**
	 * Quantity; the subtract button never takes it below 1.
	 */
	private int count = 1;
	
	/**
	 * Index into sizes of the chosen size; 0 until sizeDialog changes it.
	 */
	int select_multi_pos = 0;
	/**
	 * False when the item id is in APP.no_discount_ids, which turns the fifth basket field from
	 * "1" to "0".
	 */
	private boolean discountable = true;
	/**
	 * Sum of getExtras over all options, recomputed by writePrices.
	 */
	private double extras_price = 0;
	/**
	 * The option row tapped last; every option dialog updates this view, so it must be set before
	 * a dialog opens.
	 */
	View selected_view;
	/**
	 * Names ticked in the open extras dialog; lazy.getView also reads it to choose each row's
	 * icon.
	 */
	ArrayList<String> selected_extras = new ArrayList<String>();

	/**
	 * Both the back button and the back key defer to the group, which decides what is shown next.
	 */
	public void onBackPressed() {
		ParentMenu.group.back();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	      ParentMenu.group.back();
	      return true;
	    }
	    return super.onKeyDown(keyCode, event);
	  }

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_activity = getParent();

		multi_price = false;
		
		// The intent must carry "title", "main_id" and "item" extras.
		baslik = getIntent().getExtras().getString("title");
		main_id = getIntent().getExtras().getString("main_id");
		item = (MenuSubItem) getIntent().getExtras().getSerializable("item");

		pd = new TransparentProgressDialog(m_activity,
				getString(R.string.s_bekleyiniz), true);

		setContentView(R.layout.a_menu_sub_sub);
		top_left = (LinearLayout) findViewById(R.id.top_left);
		top_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ParentMenu.group.back();
			}
		});
		lay_add = (LinearLayout) findViewById(R.id.lay_add);
		lay_add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Checks every required option, pairing options index i with lay_main child i;
				// unselected required rows turn yellow and block the add, while selected ones are
				// reset to transparent.
				boolean can_add = true;
				for(int i=0;i<options.size();i++)
				{
					View v = lay_main.getChildAt(i);
					ProductOptionItem p = options.get(i);
					if(p.getMust().contentEquals("1"))
					{
						if(!p.isSelected())
						{
							can_add = false;
							v.setBackgroundColor(Color.YELLOW);
						}
						else
						{
							v.setBackgroundColor(Color.TRANSPARENT);	
						}
					}
				}
				lay_main.invalidate();
				if(!can_add)
				{
					final MaterialDialog mMaterialDialog = new MaterialDialog(
							m_activity);
					mMaterialDialog
							.setTitle(
									getResources().getString(
											R.string.s_secim_hatasi))
							.setMessage(
									getResources()
											.getString(
													R.string.s_secim_hatasi_aciklama))
							.setPositiveButton(
									getResources()
											.getString(R.string.s_tamam),
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											mMaterialDialog.dismiss();
										}
									})
							.setCanceledOnTouchOutside(true).show();
				}
				else
				{
					addItem();
				}
			}
		});
		img_plus = (ImageView) findViewById(R.id.img_plus);
		img_plus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// No upper limit on the quantity.
				count++;
				writePrices();
			}
		});
		img_subtract = (ImageView) findViewById(R.id.img_subtract);
		img_subtract.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (count > 1) {
					count--;
					writePrices();
				}
			}
		});
		tv_price = (MyTextView) findViewById(R.id.tv_price);
		tv_price.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// With a single price there are no sizes, so the tap does nothing.
				if (multi_price) {
					sizeDialog();
				}
			}
		});
		lay_main = (LinearLayout) findViewById(R.id.lay_main);
		img = (ImageView) findViewById(R.id.img);

		img_drop = (ImageView) findViewById(R.id.img_drop);
		tv_baslik = (TopTextView) findViewById(R.id.tv_baslik);
		tv_baslik.setText(baslik);
		tv_title = (MyTextView) findViewById(R.id.tv_title);
		tv_title.setText(item.getTitle());

		tv_desc = (MyTextView) findViewById(R.id.tv_desc);
		tv_desc.setText(item.getDesc());

		tv_count = (MyTextView) findViewById(R.id.tv_count);
		tv_total = (MyTextView) findViewById(R.id.tv_total);

		// Ion loads the image asynchronously and shows the placeholder while loading and on
		// failure.
		Ion.with(img).placeholder(R.drawable.place_holder)
				.error(R.drawable.place_holder).load(item.getImage());

		select_multi_pos = 0;
		if (APP.no_discount_ids.contains(item.getId())) {
			discountable = false;
		} else {
			discountable = true;
		}

		// The spinner stays up until onPostExecute dismisses it.
		pd.show();
		new Connection().execute("");
	}

	/**
	 * Builds the parent string id#count#name#unit price#flag#0, where name gets the size name in
	 * front when multi_price, unit price is item_price plus extras_price (not multiplied by
	 * count), and flag is "1" when discountable. Example: id 42, count 2, single price 5.00 with
	 * 1.50 extras, discountable gives "42#2#<title>#<6.5 formatted>#1#0".
	 */
	protected void addItem() {
		String parent = item.getId() + "#" + String.valueOf(count);
		if (discountable) {
			if (!multi_price) {
				parent = parent + "#" + item.getTitle() + "#"
						+ APP.formatFigureTwoPlaces(item_price + extras_price)
						+ "#" + "1" + "#0";
			} else {
				parent = parent + "#" + sizes.get(select_multi_pos).getName() + " "
						+ item.getTitle() + "#"
						+ APP.formatFigureTwoPlaces(item_price + extras_price)
						+ "#" + "1" + "#0";
			}
		} else {
			if (!multi_price) {
				parent = parent + "#" + item.getTitle() + "#"
						+ APP.formatFigureTwoPlaces(item_price + extras_price)
						+ "#0" + "#0";
			} else {
				parent = parent + "#"+sizes.get(select_multi_pos).getName() + " " + item.getTitle()
						+ "#"
						+ APP.formatFigureTwoPlaces(item_price + extras_price)
						+ "#0" + "#0";
			}
		}
		// Joins every option with non-blank selections as title#selections, separated by "##", for
		// example "Sauce#Mild##Note#no onions"; with none, child becomes "No Details".
		String child = "";

		for(int i=0;i<options.size();i++)
		{
			ProductOptionItem poi = options.get(i);
			if(poi.getSelections().trim().length()>0)
			{
				if(child.contentEquals(""))
				{
					child = poi.getTitle()+"#"+poi.getSelections();
				}
				else
				{
					child = child + "##"+poi.getTitle()+"#"+poi.getSelections();
				}
			}
		}
		if(child.contentEquals(""))
		{
			child = "No Details";
		}
		
		// Main.addToBasket returns false when the item is not accepted; in that case the page stays
		// open and an error dialog is shown.
		if (Main.addToBasket(parent, child)) {

			MediaPlayer mp = MediaPlayer.create(getApplicationContext(),
					R.raw.pop);
			// The player releases itself once the sound finishes, so the page can close straight
			// away.
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					player.release();
				}
			});
			mp.start();
			ParentMenu.group.all_back_new();
		} else {
			final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
			mMaterialDialog
					.setTitle(
							getResources().getString(
									R.string.s_urun_hatasi))
					.setMessage(
							getResources().getString(
									R.string.s_urun_hatasi_aciklama))
					.setPositiveButton(getResources().getString(R.string.s_tamam),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									mMaterialDialog.dismiss();
								}
							}).setCanceledOnTouchOutside(true)
					.show();
		}

	}

	/**
	 * Runs the status check and the product request off the UI thread; the result is "true" only
	 * when both succeed, and any exception yields "false".
	 */
	private class Connection extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... args) {
			String s = "false";
			try {
				String webPage = "";

				// The status page's lines are joined without separators, so the whole body must
				// equal "ONLINE" exactly.
				String link = APP.online;

				URL url = new URL(link);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// Read timeout is 10 seconds and connect timeout 15 seconds.
				conn.setReadTimeout(10000); /* milliseconds */
				conn.setConnectTimeout(15000); /* milliseconds */
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();

				InputStream is = conn.getInputStream();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"));

				String data = null;
				while ((data = reader.readLine()) != null) {
					webPage += data;
				}
				reader.close();
				conn.disconnect();
				// product details are only requested while the server reports ONLINE
				if (webPage.contentEquals("ONLINE")) {
					String responseBody = "";
					XMLParser parser = new XMLParser();
					Document doc;
					NodeList nl = null;

					String result = "";
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					
					// All three parameters are base64 encoded; param1 is the logged-in user's id,
					// or an empty string when no user is set.
					nameValuePairs.add(new BasicNameValuePair("param1",
							APP.base64Encode(APP.main_user != null ? APP.main_user.id : "")));
					nameValuePairs.add(new BasicNameValuePair("param2", APP.base64Encode(main_id)));
					nameValuePairs.add(new BasicNameValuePair("param3", APP.base64Encode(item.getId())));

					result = APP.post(nameValuePairs, APP.path+ "/get_product_details.php");
					if (result != null && !result.contentEquals("fail")) {
						// Everything up to and including the first '>' is dropped before parsing,
						// such as a leading "<?xml ...?>" declaration.
						responseBody = result
								.substring(result.indexOf(">") + 1);

						doc = parser.getDomElement(responseBody);

						if (doc != null) {
							nl = doc.getElementsByTagName("row");
						}
						// Each row overwrites part1, part2 and part3, so the last row's values are
						// the ones used.
						for (int i = 0; i < nl.getLength(); i++) {
							Element e = (Element) nl.item(i);
							
							part1 = APP.base64Decode(parser.getValue(e,"part1")).split("\\[##\\]");
							part2 = APP.base64Decode(parser.getValue(e,"part2")).split("\\[###\\]");
							part3 = APP.base64Decode(parser.getValue(e,"part3"));
						}
						
						// Example: a lone "Small[#]5.00[#]0.50" splits into three parts, so
						// multi_price becomes true, while a lone "5.00" stays a single price.
						String[] temp = part1[0].split("\\[#\\]");
						if (part1.length > 1 || temp.length>1) {

							multi_price = true;
						}
						
						if(!part2[0].contentEquals("NOPOPUPMENU"))
						{
							is_have_popup = true;
						}
						
						return "true";
					} else {
						return "false";
					}
				} else {
					return "false";
				}
			} catch (Exception e) {
			}
			return s;
		}

		/**
		 * Runs on the UI thread. On success, fillSelection builds the option rows before
		 * writePrices reads them, and a single price is parsed straight from part1[0]; on failure,
		 * a dialog offers retry or cancel, and cancel finishes the activity.
		 */
		protected void onPostExecute(String result) {
			if (pd != null)
				pd.dismiss();
			if (result.contentEquals("true")) {
				fillSelection();
				if (!multi_price) {
					tv_price.setText(getString(R.string.s_fiyat_sembol) + part1[0]);
					img_drop.setVisibility(View.GONE);
					count = 1;
					tv_count.setText(String.valueOf(count));
					item_price = Double.parseDouble(part1[0]);
				}
				else
				{
					img_drop.setVisibility(View.VISIBLE);
					fillPrices();
				}
				tv_count.setText(String.valueOf(count));
				writePrices();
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
										// A new Connection is created because an AsyncTask
										// instance can be executed only once.
										new Connection().execute("");
									}
								})
						.setNegativeButton(
								getResources().getString(R.string.s_vazgec),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mMaterialDialog.dismiss();
										finish();
									}
								})
						.setCanceledOnTouchOutside(true).show();
			}
		}
	}

	/**
	 * Turns each non-empty part1 entry into a ProductSizeItem, with missing fields defaulting to
	 * "". For example, "Large[#]7.50[#]1.00" gives name Large, price 7.50 and extra 1.00. The
	 * price line and item_price then come from the size at select_multi_pos, and
	 * Double.parseDouble throws on a non-numeric price.
	 */
	public void fillPrices() {
		
		sizes = new ArrayList<ProductSizeItem>();
		for(int i=0;i<part1.length;i++)
		{
			if(!part1[i].contentEquals(""))
			{
				String[] temp = part1[i].split("\\[#\\]");
				ProductSizeItem psi = new ProductSizeItem(temp.length>0 ? temp[0]:"", 
						temp.length>1 ? temp[1]:"",temp.length>2 ? temp[2]:"");
				sizes.add(psi);
			}
		}
		
		tv_price.setText(sizes.get(select_multi_pos).getName()+"- "+getString(R.string.s_fiyat_sembol)+sizes.get(select_multi_pos).getPrice());
		count = 1;
		item_price = Double.parseDouble(sizes.get(select_multi_pos).getPrice());
		
	}
	
	/**
	 * Rebuilds options from part2 on every call, so earlier choices and extras are dropped. Each
	 * part2 entry splits on "[##]": the first part's "[#]" fields fill the first three constructor
	 * arguments, and the text after "[##]" is passed as the fourth.
	 */
	public void fillSelection() {

		extras_price = 0;
		options = new ArrayList<ProductOptionItem>();
		
		if(!part2[0].contentEquals("NOPOPUPMENU"))
		{
			for(int i=0;i<part2.length;i++)
			{
				String[] temp = part2[i].split("\\[##\\]");
				String[] temp2 = temp[0].split("\\[#\\]");
				ProductOptionItem poi = new ProductOptionItem(temp2.length>0 ? temp2[0]:"",
						temp2.length>1 ? temp2[1]:"",
								temp2.length>2 ? temp2[2]:"",
										temp.length>1 ? temp[1]:"",false);
				options.add(poi);
			}
		}
		
		// The free-text request row is always added, so options is never empty.
		ProductOptionItem poi = new ProductOptionItem(getString(R.string.s_ozel_istek),
				"0","1","",true);
		options.add(poi);
		

		// Rows are re-inflated in options order; each row's tag is its index, which the click
		// handler parses back to find its option.
		lay_main.removeAllViews();
		for(int i=0;i<options.size();i++)
		{
			LayoutInflater inflater = (LayoutInflater) getSystemService
					(Context.LAYOUT_INFLATER_SERVICE);
			final View view = inflater.inflate(R.layout.a_option_row, null);
			view.setTag(i);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selected_view = v;
					int pos = Integer.parseInt(v.getTag().toString());
					// Request rows open the text dialog, required rows the single-choice dialog,
					// and all others the multi-choice extras dialog.
					if(!options.get(pos).isRequest())
					{
						if(options.get(pos).getMust().contentEquals("1"))
						{
							mustDialog(pos);
						}
						else
						{
							extraDialog(pos);
						}
					}
					else
					{
						requestDialog(pos);
					}
				}
			});
			ImageView img = (ImageView) view.findViewById(R.id.img);
			MyTextView title = (MyTextView) view.findViewById(R.id.title);
			MyTextView type = (MyTextView) view.findViewById(R.id.type);
			title.setText(options.get(i).getTitle());
			
			if(options.get(i).isRequest())
			{
				type.setText(getString(R.string.s_tip_istek));
				img.setImageResource(R.drawable.ic_may);
			}
			else
			{
				// Must "0" marks an optional extra; any other value is shown as required.
				if(options.get(i).getMust().contentEquals("0"))
				{
					type.setText(getString(R.string.s_tip_ekstra));
					img.setImageResource(R.drawable.ic_may);
				}
				else
				{
					type.setText(getString(R.string.s_tip_zorunlu));
					img.setImageResource(R.drawable.ic_must);
				}
			}
			
			lay_main.addView(view);
		}
		
	}

	
	/**
	 * Single-choice list built from getOptions split on "[#]". Picking a name writes it into the
	 * tapped row, stores it as the option's selection and marks the option selected, which the add
	 * check requires. Closing with the X leaves the option unchanged.
	 */
	protected void mustDialog(final int pos) {
		final ProductOptionItem poi = options.get(pos);
		final String[] names = poi.getOptions().split("\\[#\\]");
		final Dialog code_dialog = new Dialog(m_activity, android.R.style.Theme_Black_NoTitleBar);
		code_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		code_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		code_dialog.setContentView(R.layout.a_selection_dialog);
		code_dialog.setCancelable(true);
		code_dialog.setCanceledOnTouchOutside(true);

		final MyTextView title = (MyTextView) code_dialog
				.findViewById(R.id.title);
		final ImageView img = (ImageView) code_dialog
				.findViewById(R.id.img);
		img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				code_dialog.dismiss();
			}
		});
		final ListView list = (ListView) code_dialog.findViewById(R.id.list);
		
		img.setImageResource(R.drawable.b_close);
		title.setText(poi.getTitle());

		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MyTextView tv = (MyTextView) selected_view.findViewById(R.id.title);
				ImageView img = (ImageView) selected_view.findViewById(R.id.img);
				tv.setText(names[position]);
				img.setImageResource(R.drawable.ic_done);
				
				poi.setSelections(names[position]);
				poi.setSelected(true);
				options.set(pos, poi);
				
				selected_view.setBackgroundColor(Color.TRANSPARENT);
				
				lay_main.invalidate();
				
				code_dialog.dismiss();
			}
		});
		lazy adapter = new lazy(names);
		list.setAdapter(adapter);
		code_dialog.show();
	}
	
	/**
	 * Free-text dialog. Blank or whitespace-only text restores the row title and stores "", so
	 * addItem leaves this option out of the child string.
	 */
	protected void requestDialog(final int pos) {
		final ProductOptionItem poi = options.get(pos);
		
		final Dialog code_dialog = new Dialog(m_activity, android.R.style.Theme_Black_NoTitleBar);
		code_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		code_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		code_dialog.setContentView(R.layout.a_dailog_request);
		code_dialog.setCancelable(true);
		code_dialog.setCanceledOnTouchOutside(true);

		final ActionEditText et_message = (ActionEditText) code_dialog
				.findViewById(R.id.et_message);
		final ImageView img_done = (ImageView) code_dialog
				.findViewById(R.id.img_done);
		img_done.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String selection = et_message.getText().toString();
				MyTextView tv = (MyTextView) selected_view.findViewById(R.id.title);
				
				if(selection.trim().length()<1)
				{
					tv.setText(poi.getTitle());
					selection = "";
				}
				else
				{
					tv.setText(selection);
				}
				
				poi.setSelections(selection);
				
				options.set(pos, poi);
				
				selected_view.setBackgroundColor(Color.TRANSPARENT);
				
				lay_main.invalidate();
				
				code_dialog.dismiss();
			}
		});
		code_dialog.show();
	}
	
	
	/**
	 * Sums the extras of all options and multiplies by count. For example, item_price 5.00 with
	 * 1.50 extras and count 3 gives 19.50.
	 */
	private void writePrices() {
		extras_price = 0;
		for(int i=0;i<options.size();i++)
		{
			extras_price += options.get(i).getExtras();
		}
		tv_count.setText(String.valueOf(count));
		total = (item_price + extras_price) * count;
		tv_total.setText(APP.formatFigureTwoPlaces(total));
	}

	/**
	 * Lists each size as "name - symbol price". Choosing one sets count back to 1, takes its price
	 * as item_price and calls fillSelection, which clears earlier option choices before
	 * writePrices recomputes the total.
	 */
	private void sizeDialog() {
		final Dialog code_dialog = new Dialog(m_activity, android.R.style.Theme_Black_NoTitleBar);
		code_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		code_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		code_dialog.setContentView(R.layout.a_selection_dialog);
		code_dialog.setCancelable(true);
		code_dialog.setCanceledOnTouchOutside(true);

		final MyTextView title = (MyTextView) code_dialog
				.findViewById(R.id.title);

		final ImageView img = (ImageView) code_dialog
				.findViewById(R.id.img);
		img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				code_dialog.dismiss();
			}
		});

		final ListView list = (ListView) code_dialog.findViewById(R.id.list);
		
		img.setImageResource(R.drawable.b_close);
		title.setText(getString(R.string.s_tip_sec));

		
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				select_multi_pos = position;
				tv_price.setText(sizes.get(select_multi_pos).getName()+"-"+getString(R.string.s_fiyat_sembol)+sizes.get(select_multi_pos).getPrice());
				count = 1;
				item_price = Double.parseDouble(sizes.get(select_multi_pos).getPrice());
				fillSelection();
							
				writePrices();
				code_dialog.dismiss();
			}
		});
		String[] names = new String[sizes.size()];
		for(int i=0;i<sizes.size();i++)
		{
			names[i] = sizes.get(i).getName()+" - "+getString(R.string.s_fiyat_sembol)+sizes.get(i).getPrice();
		}
		lazy adapter = new lazy(names);
		list.setAdapter(adapter);
		code_dialog.show();
	}
	
	/**
	 * Multi-choice extras dialog that starts with nothing ticked, because selected_extras is
	 * cleared on open. Taps toggle names, and the tick icon confirms. Closing by back or by
	 * touching outside leaves the option as it was.
	 */
	protected void extraDialog(final int pos) {
		selected_extras = new ArrayList<String>();
		final ProductOptionItem poi = options.get(pos);
		final String[] names = poi.getOptions().split("\\[#\\]");
		final Dialog code_dialog = new Dialog(m_activity, android.R.style.Theme_Black_NoTitleBar);
		code_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		code_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		code_dialog.setContentView(R.layout.a_selection_dialog);
		code_dialog.setCancelable(true);
		code_dialog.setCanceledOnTouchOutside(true);

		final MyTextView title = (MyTextView) code_dialog
				.findViewById(R.id.title);
		final ImageView img = (ImageView) code_dialog
				.findViewById(R.id.img);
		img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				double each_extra = 0;
				// Unless the option is free ("1"), each chosen extra costs the current size's
				// extra field. For example, 3 extras at 0.75 add 2.25. A single price has no sizes
				// and no extra field, so its extras add nothing.
				if(!poi.getFree().contentEquals("1"))
				{
					each_extra = multi_price ? Double.parseDouble(sizes.get(select_multi_pos).getExtra()) : 0;
				}
				
				MyTextView tv = (MyTextView) selected_view.findViewById(R.id.title);
				String selection = "";
				// Ticked names are joined with " / ", so the row reads, for example, "Toppings :
				// Cheese / Olives".
				if(selected_extras.size()>0)
				{
					for(int i=0;i<selected_extras.size();i++)
					{
						if(i==0)
						{
							selection = selected_extras.get(i);
						}
						else
						{
							selection = selection + " / "+selected_extras.get(i);
						}
					}
					tv.setText(poi.getTitle()+" : "+selection);
				}
				else
				{
					tv.setText(poi.getTitle());
				}
				
				double ext_price = each_extra * selected_extras.size();
				
				poi.setSelections(selection);
				poi.setExtras(ext_price);
				
				options.set(pos, poi);
				
				// Cleared so the next dialog and the adapter icons start from nothing ticked.
				selected_extras = new ArrayList<String>();
				
				code_dialog.dismiss();
				writePrices();
				
				selected_view.setBackgroundColor(Color.TRANSPARENT);
				
				lay_main.invalidate();
			}
		});
		final ListView list = (ListView) code_dialog.findViewById(R.id.list);
		
		final lazy adapter = new lazy(names);
		list.setAdapter(adapter);
		
		img.setImageResource(R.drawable.b_tik);
		
		// The title shows the per-extra price for the current size, or "( Free )".
		if(!poi.getFree().contentEquals("1"))
		{
			title.setText(poi.getTitle()+" ( "+getString(R.string.s_fiyat_sembol)+
				APP.formatFigureTwoPlaces(multi_price ? Double.parseDouble(sizes.get(select_multi_pos).getExtra()) : 0)
					+" each )");
		}
		else
		{
			title.setText(poi.getTitle()+" ( Free )");
		}


		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Names are compared as strings, so identical names in one list toggle together.
				if (selected_extras.contains(names[position])) {
					selected_extras.remove(names[position]);
					adapter.notifyDataSetChanged();
				} else {
					selected_extras.add(names[position]);
					adapter.notifyDataSetChanged();
				}

			}
		});
		code_dialog.show();
	}
	
	
	/**
	 * Adapter over a string array, shared by the size, required-choice and extras dialogs; a row
	 * shows the selected icon when its string is in selected_extras.
	 */
	public class lazy extends BaseAdapter {

		private LayoutInflater inflater = null;
		private String[] data;

		public lazy(String[] elements) {
			data = elements;
			inflater = LayoutInflater.from(m_activity);

		}

		@Override
		public int getCount() {
			return data.length;
		}

		@Override
		public String getItem(int position) {
			return data[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView and keeps a ViewHolder in its tag, so the row's views are looked up
		 * only when it is first inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			View vi = convertView;
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				vi = inflater.inflate(R.layout.a_selection_dialog_row, null);
				holder.title = (MyTextView) vi.findViewById(R.id.title);
				holder.img = (ImageView) vi.findViewById(R.id.img);
				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}

			holder.title.setText(data[position]);

			if (selected_extras.contains(data[position])) {
				holder.img.setImageResource(R.drawable.ic_row_select);
			} else {
				holder.img.setImageResource(R.drawable.ic_row_unselect);
			}

			return vi;
		}

		public class ViewHolder {
			MyTextView title;
			ImageView img;
		}
	}

}
