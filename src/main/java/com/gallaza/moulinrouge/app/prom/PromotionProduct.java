/*
 * Shows one promotion product inside an activity group, loads its prices and option groups from
 * the server, and lets the user pick a size, required choices, extras and a free-text request
 * before adding it to the basket. onCreate reads the intent extras and starts Connection. Its
 * background step fills part1 and part2, and onPostExecute calls fillSelection, sets either a
 * single price or the size list through fillPrices, and then calls writePrices. Each dialog writes
 * its result into the shared options list and into the row held in selected_view. addItem turns
 * the chosen size, count and options into two '#'-delimited strings for Main.addPromotionToBasket.
 */
package com.gallaza.moulinrouge.app.prom;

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

import tr.brirovex.classes.ProductOptionItem;
import tr.brirovex.classes.ProductSizeItem;
import tr.brirovex.classes.PromotionItem;
import tr.brirovex.extras.ActionEditText;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TopTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class PromotionProduct extends ActivityGroup {

	LinearLayout lay_main, lay_add;
	ImageView img, img_drop, img_plus, img_subtract;
	MyTextView tv_desc, tv_title, tv_count, tv_total, tv_price;
	LinearLayout top_left;
	TopTextView tv_baslik;
	Activity m_activity;
	String baslik = "";
	PromotionItem item;
	/**
	 * Set in the background task when part1 has more than one entry or its first entry has several
	 * "[#]" fields. It decides whether the size list, sizes and per-size extra prices are used.
	 */
	boolean multi_price = false;
	boolean is_have_popup = false;
	/**
	 * Multiplies the unit price in writePrices. It is reset to 1 whenever a price or size is
	 * loaded.
	 */
	private int count = 1;
	/**
	 * item_price is the base unit price of the single price or of the chosen size. writePrices
	 * sets total to (item_price + extras_price) * count.
	 */
	private double item_price,total;
	/**
	 * Index into sizes for the chosen size. It starts at 0, so fillPrices shows the first size.
	 */
	int select_multi_pos = 0;
	private boolean discountable = true;
	TransparentProgressDialog pd;
	
	/**
	 * Sum of every option's extras, recomputed by writePrices and included in the unit price sent
	 * by addItem.
	 */
	private double extras_price = 0.0;

	// Parsed data
	String part1[];
	/**
	 * part1 holds the decoded price entries split on "[##]", and each entry splits on "[#]" into
	 * the fields of one size. part2 holds option groups split on "[###]". Both are written on the
	 * background thread and read on the UI thread after onPostExecute starts.
	 */
	String part2[];
	String part3;
	/**
	 * Sent base64-encoded as param2 of the details request.
	 */
	String main_id;
	
	/**
	 * One item per row of lay_main, in the same order, with the request row last. The add handler
	 * and the row tags rely on index i matching child i of lay_main.
	 */
	ArrayList<ProductOptionItem> options;
	/**
	 * The row last tapped in lay_main. The dialogs write their result into its title and icon.
	 */
	View selected_view;
	/**
	 * Names ticked in the open extras dialog. lazy reads this list to draw the tick icon in every
	 * selection list. extraDialog empties it when it opens and after it confirms.
	 */
	ArrayList<String> selected_extras = new ArrayList<String>();
	/**
	 * Built by fillPrices, only when multi_price is true.
	 */
	ArrayList<ProductSizeItem> sizes;

	@Override
	public void onBackPressed() {
		// Back goes through the parent group so it pops this screen there.
		ParentProm.group.back();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed by returning true, so the default key handling does not run for
		// it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ParentProm.group.back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The parent activity is the context for the progress dialog, every dialog and the lazy
		// inflater.
		m_activity = getParent();
		multi_price = false;
		// The intent must carry extras with "title", "main_id" and a serialized "item". A missing
		// bundle throws here.
		baslik = getIntent().getExtras().getString("title");
		main_id = getIntent().getExtras().getString("main_id");
		item = (PromotionItem) getIntent().getExtras().getSerializable("item");

		pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);

		setContentView(R.layout.a_menu_sub_sub);

		top_left = (LinearLayout) findViewById(R.id.top_left);
		top_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				ParentProm.group.back();

			}
		});

		lay_add = (LinearLayout) findViewById(R.id.lay_add);
		lay_add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				boolean can_add = true;
				// A required option (must "1") that is not selected turns its row yellow, and a
				// selected one clears back to transparent. This relies on options and lay_main
				// children sharing indexes.
				for (int i = 0; i < options.size(); i++) {
					View v1 = lay_main.getChildAt(i);
					ProductOptionItem p = options.get(i);
					if (p.getMust().contentEquals("1")) {
						if (!p.isSelected()) {
							can_add = false;
							v1.setBackgroundColor(Color.YELLOW);
						}else{
							v1.setBackgroundColor(Color.TRANSPARENT);
						}
					}
				}
				lay_main.invalidate();

				// If any required option is missing, only the error dialog is shown and nothing is
				// added.
				if (!can_add) {
					final MaterialDialog mMaterialDialog = new MaterialDialog(
							m_activity);
					mMaterialDialog
							.setTitle(
									getResources().getString(
											R.string.s_secim_hatasi))
							.setMessage(
									getResources().getString(
											R.string.s_secim_hatasi_aciklama))
							.setPositiveButton(
									getResources().getString(R.string.s_tamam),
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											mMaterialDialog.dismiss();
										}
									})
							.setCanceledOnTouchOutside(true)
							.show();
				} else {
					addItem();
				}
			}
		});

		img_plus = (ImageView) findViewById(R.id.img_plus);
		// With both hidden, no shown control changes count after prices load.
		img_plus.setVisibility(View.GONE);
		img_subtract = (ImageView) findViewById(R.id.img_subtract);
		img_subtract.setVisibility(View.GONE);
		tv_price = (MyTextView) findViewById(R.id.tv_price);
		tv_price.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Tapping the price opens the size list only when several prices exist.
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
		tv_title.setText(baslik);

		tv_desc = (MyTextView) findViewById(R.id.tv_desc);
		tv_desc.setText(item.getSize());

		tv_count = (MyTextView) findViewById(R.id.tv_count);
		tv_total = (MyTextView) findViewById(R.id.tv_total);

		// Ion loads the product image asynchronously and shows the placeholder while loading and
		// on error.
		Ion.with(img).placeholder(R.drawable.place_holder)
				.error(R.drawable.place_holder).load(item.getImage());
		
		select_multi_pos = 0;
		
		if (APP.no_discount_ids.contains(item.getId())) {
			discountable = false;
		} else {
			discountable = true;
		}

		// The progress dialog is shown before the task starts, and onPostExecute dismisses it on
		// both outcomes.
		pd.show();
		// doInBackground ignores the argument string.
		new Connection().execute("");
	}
	
	/**
	 * Builds the child string from each option whose selections are not blank, as
	 * "title#selections", joined with "##". For example, a choice "Hot" under "Sauce" and a
	 * request "No onion" give "Sauce#Hot##<request title>#No onion".
	 */
	protected void addItem() {
		String parent = "";
		String child = "";

		// Cart line format, fields separated by '#': id#count#"size name + item size"#unit
		// price#0#1; with one price there is no size name in front. The unit price is the base
		// price plus extras, e.g. 12.5 + 2 * 1.75 gives "16.00".
		parent = item.getId() + "#" + String.valueOf(count) + "#"
				+ (multi_price ? sizes.get(select_multi_pos).getName() + " " : "") + item.getSize()
				+ "#" + APP.formatFigureTwoPlaces(item_price + extras_price)
				+ "#0#1";

		for (int i = 0; i < options.size(); i++) {
			ProductOptionItem poi = options.get(i);
			if (poi.getSelections().trim().length() > 0) {
				if (child.contentEquals("")) {
					child = poi.getTitle() + "#" + poi.getSelections();
				} else {
					child += "##" + poi.getTitle() + "#" + poi.getSelections();
				}
			}
		}
		// With no selections at all, the basket still gets a non-empty detail string.
		if (child.contentEquals("")) {
			child = "No Details";
		}

		// On success a sound plays and the group goes back; on failure the error dialog is shown
		// and the screen stays.
		if (Main.addPromotionToBasket(parent, child)) {
			MediaPlayer mp = MediaPlayer.create(getApplicationContext(),
					R.raw.pop);
			// Releasing the player when playback ends frees it without keeping a reference.
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					player.release();
				}
			});
			mp.start();
			ParentProm.group.back();
		} else {
			final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
			mMaterialDialog
					.setTitle(
							getResources().getString(
									R.string.s_urun_hatasi))
					.setMessage(
							getResources().getString(
									R.string.s_urun_hatasi_aciklama))
					.setPositiveButton(
							getResources().getString(R.string.s_tamam),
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
	
	/**
	 * The background step first GETs APP.online and goes on only if the joined body equals
	 * "ONLINE". It then posts the user id and main_id and parses the rows. It returns the string
	 * "true" or "false" for onPostExecute.
	 */
	private class Connection extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... args) {
			String s = "false";
			try {
				String link = APP.online;
				URL url = new URL(link);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// Reads time out after 10 s and connects after 15 s; either throws and yields
				// "false".
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"));
				String webPage = "", data;

				// Lines are joined without separators, so a body of "ONLINE" followed by a newline
				// still matches.
				while ((data = reader.readLine()) != null) {
					webPage += data;
				}
				reader.close();
				conn.disconnect();
				if (webPage.contentEquals("ONLINE")) {
					XMLParser parser = new XMLParser();
					Document doc = null;
					String xml = null;
					String responseBody = null;
					NodeList nl = null;
					Element e = null;
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					// The user id is base64-encoded, or an empty string is sent when there is no
					// user.
					nameValuePairs.add(new BasicNameValuePair("param1",
							APP.base64Encode(APP.main_user == null ? "" : APP.main_user.id)));
					nameValuePairs.add(new BasicNameValuePair("param2", APP
							.base64Encode(main_id)));
					xml = APP.post(nameValuePairs, APP.path
							+ "/get_promotion_product_details.php");
					if (xml != null && !xml.contentEquals("fail")) {
						// Drops everything up to and including the first '>', such as an XML
						// declaration, before parsing.
						responseBody = xml.substring(xml.indexOf(">") + 1);
						doc = parser.getDomElement(responseBody);
					}
					if (doc != null) {
						nl = doc.getElementsByTagName("row");
					}
					// If doc is null, nl stays null and this getLength call throws, and the catch
					// turns that into "false". Each row overwrites the parts, so the last row's
					// values are used.
					for (int i = 0; i < nl.getLength(); i++) {
						e = (Element) nl.item(i);
						part1 = APP
								.base64Decode(parser.getValue(e, "part1"))
								.split("\\[##\\]");
						part2 = APP
								.base64Decode(parser.getValue(e, "part2"))
								.split("\\[###\\]");
						part3 = APP.base64Decode(parser.getValue(e, "part3"));
					}
					// An entry "12.50" has one field and, as the only entry, keeps the single
					// price. An entry "A[#]B" or a second entry sets multi_price.
					String[] temp= part1[0].split("\\[#\\]");
					if (part1.length>1 || (temp.length>1)) {
						multi_price = true;
					}
					// The sentinel "NOPOPUPMENU" in the first option entry means there are no
					// option groups.
					if (!part2[0].contentEquals("NOPOPUPMENU")) {
						is_have_popup = true;
					}
					s = "true";
				}
			} catch (Exception e) {
			}
			// Any exception above is swallowed and leaves s as "false".
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			if (pd != null) {
				pd.dismiss();
			}
			if (result.contentEquals("true")) {
				fillSelection();
				// With a single price, part1[0] is both the displayed text and the parsed unit
				// price, and the size arrow is hidden.
				if (!multi_price) {
					tv_price.setText(getString(R.string.s_fiyat_sembol)
							+ part1[0]);
					img_drop.setVisibility(View.GONE);
					count = 1;
					tv_count.setText(String.valueOf(count));
					item_price = Double.parseDouble(part1[0]);
				} else {
					img_drop.setVisibility(View.VISIBLE);
					fillPrices();
				}
				
				tv_count.setText(String.valueOf(count));
				writePrices();
			} else {
				// On failure, the retry button reruns Connection with the progress dialog, and the
				// cancel button finishes the activity.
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
										new Connection()
												.execute("");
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
								}
								)
						.setCanceledOnTouchOutside(true)
						.show();
			}
		}
	}
	
	/**
	 * Builds sizes from each non-empty part1 entry split on "[#]", filling missing fields with "".
	 * For example, "A[#]10" gets "" as its third field. It then shows the size at
	 * select_multi_pos, resets count and parses that size's price into item_price.
	 */
	public void fillPrices() {
		sizes = new ArrayList<ProductSizeItem>();
		for (int i = 0; i < part1.length; i++) {
			 if (!part1[i].contentEquals("")) {
				 String temp[] = part1[i].split("\\[#\\]");
				 ProductSizeItem psi = new ProductSizeItem((temp.length>0? temp[0] : ""), (temp.length>1? temp[1] : ""), (temp.length>2?temp[2]:""));
				 sizes.add(psi);
			 }
		}
		tv_price.setText(sizes.get(select_multi_pos).getName()
				+ "- " +getString(R.string.s_fiyat_sembol) + sizes.get(select_multi_pos).getPrice());
		count = 1;
		item_price = Double.parseDouble(sizes.get(select_multi_pos).getPrice());
	}
	
	/**
	 * String-array adapter shared by the size, required-choice and extras dialogs. A row shows the
	 * selected icon when its text is in selected_extras.
	 */
	public class lazy extends BaseAdapter {
		private String[] data;

		private LayoutInflater inflater = null;

		public lazy(String[] items) {
			data = items;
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			ViewHolder holder;
			// Each row's views are inflated once and looked up through the tagged ViewHolder when
			// the row is recycled.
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
			ImageView img;
			MyTextView title;
		}
	}

	/**
	 * Rebuilds options and every row from part2, so earlier selections and extras are discarded.
	 * It runs after loading and after each size change.
	 */
	public void fillSelection() {
		extras_price = 0.0;
		options = new ArrayList<ProductOptionItem>();
		// fill options
		if (!part2[0].contentEquals("NOPOPUPMENU")) {
			for (int i = 0; i < part2.length; i++) {
				String[] temp = part2[i].split("\\[##\\]");
				String[] temp2 = temp[0].split("\\[#\\]");
				ProductOptionItem poi = new ProductOptionItem((temp2.length > 0 ? temp2[0]
						: ""), (temp2.length > 1 ? temp2[1] : ""), (temp2.length > 2 ? temp2[2]
						: ""), (temp.length > 1 ? temp[1] : ""), false);
				options.add(poi);
			}
		}
		// add special request
		ProductOptionItem poi = new ProductOptionItem(
				getString(R.string.s_ozel_istek), "0", "1", "", true);
		options.add(poi);

		// Clearing first keeps child index i in step with options index i.
		lay_main.removeAllViews();
		for (int i = 0; i < options.size(); i++) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View view = inflater.inflate(R.layout.a_option_row, null);
			// The row's tag carries its options index, which the click handler parses back.
			view.setTag(i);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					selected_view = v;
					int pos = Integer.parseInt(v.getTag().toString());
					// Request rows open the text dialog, must "1" rows open the single-choice list
					// and all other rows open the multi-select extras list.
					if (!options.get(pos).isRequest()) {
						if (options.get(pos).getMust().contentEquals("1")) {
							mustDialog(pos);
						} else {
							extraDialog(pos);
						}
					} else {
						requestDialog(pos);
					}
				}
			});
			ImageView img = (ImageView) view.findViewById(R.id.img);
			MyTextView title = (MyTextView) view.findViewById(R.id.title);
			MyTextView type = (MyTextView) view.findViewById(R.id.type);
			title.setText(options.get(i).getTitle());
			// Label and icon follow the same three cases as the click routing.
			if (options.get(i).isRequest()) {
				type.setText(getString(R.string.s_tip_istek));
				img.setImageResource(R.drawable.ic_may);
			} else if (options.get(i).getMust().contentEquals("0")) {
				type.setText(getString(R.string.s_tip_ekstra));
				img.setImageResource(R.drawable.ic_may);
			} else {
				type.setText(getString(R.string.s_tip_zorunlu));
				img.setImageResource(R.drawable.ic_must);
			}
			lay_main.addView(view);
		}
	}
	
	/**
	 * Single choice from the group's options split on "[#]". Picking a name puts it in the row
	 * title with the done icon, stores it as the selections and marks the option selected, which
	 * the add check needs.
	 */
	protected void mustDialog(final int pos) {
		final ProductOptionItem poi = options
				.get(pos);
		final String[] names = poi.getOptions().split(
				"\\[#\\]");
		final Dialog code_dialog = new Dialog(m_activity,
				android.R.style.Theme_Black_NoTitleBar);
		code_dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		code_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		code_dialog.setContentView(R.layout.a_selection_dialog);
		code_dialog.setCancelable(true);
		code_dialog.setCanceledOnTouchOutside(true);

		MyTextView title = (MyTextView) code_dialog
				.findViewById(R.id.title);
		final ImageView img = (ImageView) code_dialog
				.findViewById(R.id.img);
		img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				code_dialog.dismiss();
			}
		});

		ListView list = (ListView) code_dialog.findViewById(R.id.list);
		img.setImageResource(R.drawable.b_close);
		title.setText(poi.getTitle());
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				MyTextView tv = (MyTextView) selected_view
						.findViewById(R.id.title);
				ImageView img = (ImageView) selected_view
						.findViewById(R.id.img);

				tv.setText(names[position]);
				img.setImageResource(R.drawable.ic_done);
				poi.setSelections(names[position]);
				poi.setSelected(true);
				options.set(pos, poi);

				// Clears any yellow highlight left by a failed add attempt.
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
	 * Free-text request. Blank or whitespace-only text restores the row title and stores an empty
	 * selection, so addItem leaves this option out.
	 */
	protected void requestDialog(final int pos) {
		final ProductOptionItem poi = options
				.get(pos);
		final Dialog code_dialog = new Dialog(m_activity,
				android.R.style.Theme_Black_NoTitleBar);
		code_dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		code_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		code_dialog.setContentView(R.layout.a_dailog_request);
		code_dialog.setCancelable(true);
		code_dialog.setCanceledOnTouchOutside(true);

		final ActionEditText et_message = (ActionEditText) code_dialog
				.findViewById(R.id.et_message);
		ImageView img_done = (ImageView) code_dialog
				.findViewById(R.id.img_done);
		img_done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String selection = et_message.getText().toString();

				MyTextView tv = (MyTextView) selected_view
						.findViewById(R.id.title);
				if (selection.trim().length() < 1) {
					tv.setText(poi.getTitle());
					selection = "";
				} else {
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
	
	private void writePrices() {
		// For example, item_price 10, extras of 1.5 and 3, and count 1 give total 14.5, shown to
		// two decimal places.
		extras_price = 0.0;
		for (int i = 0; i < options.size(); i++) {
			extras_price += options.get(i).getExtras();
		}
		tv_count.setText(String.valueOf(count));

		total = (item_price + extras_price) * count;
		
		tv_total.setText(APP.formatFigureTwoPlaces(total));
	}
	
	/**
	 * Lists every size as "name - symbol price". Picking one updates select_multi_pos, the price
	 * label, count and item_price.
	 */
	private void sizeDialog() {
		final Dialog code_dialog = new Dialog(m_activity, android.R.style.Theme_Black_NoTitleBar);
		code_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		code_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		code_dialog.setContentView(R.layout.a_selection_dialog);
		code_dialog.setCancelable(true);
		code_dialog.setCanceledOnTouchOutside(true);

		MyTextView title = (MyTextView) code_dialog.findViewById(R.id.title);
		ImageView img = (ImageView) code_dialog.findViewById(R.id.img);
		img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				code_dialog.dismiss();
			}
		});
		
		ListView list = (ListView) code_dialog.findViewById(R.id.list);
		img.setImageResource(R.drawable.b_close);

		title.setText(getString(R.string.s_tip_sec));
		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				select_multi_pos = position;
				tv_price.setText(sizes.get(select_multi_pos).getName()
						+ "-" + getString(R.string.s_fiyat_sembol)
						+ sizes.get(select_multi_pos).getPrice());
				
				count = 1;
				item_price = Double.parseDouble(sizes.get(select_multi_pos).getPrice());
				// Rebuilding the options before writePrices drops extras priced at the old size's
				// extra price, so the new total holds only the new base price.
				fillSelection();
				
				writePrices();

				code_dialog.dismiss();
			}
		});
		String[] names = new String[sizes.size()];
		for (int i = 0; i < sizes.size(); i++) {
			names[i] = sizes.get(i).getName()
					+ " - " +getString(R.string.s_fiyat_sembol) + sizes.get(i).getPrice();
		}
		lazy adapter = new lazy(names);
		list.setAdapter(adapter);
		code_dialog.show();
	}
	
	/**
	 * Multi-select extras. Taps toggle names in selected_extras, and the top image confirms.
	 * Closing the dialog any other way leaves the option unchanged. Because the list starts empty,
	 * confirming replaces the earlier choices rather than adding to them.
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

		MyTextView title = (MyTextView) code_dialog.findViewById(R.id.title);
		ImageView img = (ImageView) code_dialog.findViewById(R.id.img);
		img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				double each_extra = 0.0;
				// Options flagged free ("1") add nothing. Otherwise each chosen extra costs the
				// current size's extra price, e.g. 3 chosen at 1.50 gives 4.50; a single price has
				// no sizes, so its extras add nothing.
				if (!poi.getFree().contentEquals("1")) {
					each_extra = multi_price ? Double.parseDouble(sizes.get(select_multi_pos).getExtra()) : 0;
				}
				
				MyTextView tv = (MyTextView) selected_view.findViewById(R.id.title);
				String selection = "";
				// For example, ticked "A" then "B" give the selection "A / B" and the row title
				// "<title> : A / B".
				if (selected_extras.size() > 0) {
					for (int i = 0; i < selected_extras.size(); i++) {
						if (i == 0) {
							selection = selected_extras.get(i);
						} else {
							selection = selection + " / "
									+ selected_extras.get(i);
						}

					}
					tv.setText(poi.getTitle() + " : " + selection);
				} else {
					tv.setText(poi.getTitle());
				}
				
				double ext_price = each_extra * selected_extras.size();

				poi.setSelections(selection);
				poi.setExtras(ext_price);
				options.set(pos, poi);
				// Emptied so the tick icons in later lists start clear.
				selected_extras = new ArrayList<String>();
				code_dialog.dismiss();
				writePrices();

				selected_view.setBackgroundColor(Color.TRANSPARENT);
				lay_main.invalidate();
			}
		});
		ListView list = (ListView) code_dialog.findViewById(R.id.list);
		final lazy adapter = new lazy(names);
		list.setAdapter(adapter);
		img.setImageResource(R.drawable.b_tik);
		// The header shows either the price per extra for the current size or "Free", matching the
		// price applied on confirm.
		if (!poi.getFree().contentEquals("1")) {
			title.setText(poi.getTitle()
					+ " ( "
					+ getString(R.string.s_fiyat_sembol)
					+ APP.formatFigureTwoPlaces(multi_price ? Double
							.parseDouble(sizes.get(select_multi_pos)
									.getExtra()) : 0) + " each )");
		} else {
			title.setText(poi.getTitle() + " ( Free )");
		}
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// A tap toggles the name, and notifyDataSetChanged redraws the tick icons.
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
}
