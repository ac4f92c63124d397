/*
 * Shows a menu screen that runs inside an activity group, with a category list, an image slider
 * and a pop-up settings panel. onCreate wires the header buttons and the settings rows, shows a
 * progress dialog and starts Connection off the main thread. Connection checks that a status URL
 * answers exactly "ONLINE", then posts base64-encoded user and device ids and parses the XML reply
 * into the partN fields, the MenuItem list and several APP pricing globals. onPostExecute then
 * fills the list through lazy and the slider through MainAdapter and may pop up a gift dialog, or
 * else shows a blocking or retryable error dialog. showSetting and hideSetting animate the panel,
 * and show_setting tracks whether it is open.
 */
package com.gallaza.moulinrouge.app.menu;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.koushikdutta.ion.Ion;
import com.gallaza.moulinrouge.APP;
import com.gallaza.moulinrouge.Bildirimler;
import com.gallaza.moulinrouge.GaleriAll;
import com.gallaza.moulinrouge.R;
import com.gallaza.moulinrouge.app.AddressSelect;
import com.gallaza.moulinrouge.app.Login;
import com.gallaza.moulinrouge.app.ProfileSettings;
import com.gallaza.moulinrouge.app.Terms;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.MenuItem;
import tr.brirovex.extras.AutoScrollViewPager;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TopTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

/**
 * Every Intent and dialog here uses m_activity, the parent group, rather than this activity as its
 * context, and every back press is handed to ParentMenu.group.
 */
public class Menu extends ActivityGroup {

	/**
	 * Filled by Connection in the background and handed to lazy once the load succeeds; it is
	 * replaced on each load, not appended to.
	 */
	ArrayList<MenuItem> results;
	public lazy adapter;
	private TransparentProgressDialog pd;
	Activity m_activity;

	private ListView list;
	private AutoScrollViewPager pager;
	/**
	 * The partN fields hold the decoded reply of the last XML row. part1 is split on "[##]" into
	 * one entry per menu item, and part2 holds the slider image URLs. part4 becomes
	 * APP.no_discount_ids, part6 to part10 are parsed as numbers, part12 "OFF" disables lay_where,
	 * a non-empty part13 is an error message, and part15 holds the gift title and description.
	 */
	public String part1[];
	public String part2[];
	public String part3[];
	public String part4[];
	public String part5;
	public String part6;
	public String part7;
	public String part8;
	public String part9;
	public String part10;
	public String part11;
	public String part12;
	public String part13;
	public String part14;
	public String part15[];

	LinearLayout top_left;
	LinearLayout top_right, top_right2;

	TopTextView tv_baslik;
	ImageView img_music;

	LinearLayout lay_setting;

	private LinearLayout lay_dismiss;
	private LinearLayout lay_profile;
	private LinearLayout lay_account;
	private LinearLayout lay_exit;
	private LinearLayout lay_notification;

	MyTextView tv_user;

	/**
	 * Turns true as soon as the show animation starts and turns false only when the hide animation
	 * ends, so it stays true for the whole hide animation.
	 */
	boolean show_setting = false;
	private RelativeLayout lay_where;

	@Override
	protected void onResume() {
		super.onResume();
		if (APP.musicOn) {
			img_music.setImageResource(R.drawable.music_on);
		} else {
			img_music.setImageResource(R.drawable.music_off);
		}

		if (tv_user != null) {
			// A null APP.main_user means a guest, so the guest label string is shown instead of an
			// email.
			tv_user.setText(APP.main_user != null ? APP.main_user.email
					: getString(R.string.s_misafir));
		}
		if (lay_setting != null) {
			show_setting = false;
			lay_setting.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This activity is hosted in a group, so getParent() supplies the context used for
		// dialogs, intents and inflaters below.
		m_activity = this.getParent();
		pd = new TransparentProgressDialog(m_activity,
				getString(R.string.s_bekleyiniz), true);

		setContentView(R.layout.a_menu);

		lay_profile = (LinearLayout) findViewById(R.id.lay_profile);
		lay_profile.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				hideSetting();
				startActivity(new Intent(m_activity, ProfileSettings.class));
			}
		});
		lay_account = (LinearLayout) findViewById(R.id.lay_account);
		lay_account.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				hideSetting();
				startActivity(new Intent(m_activity, AddressSelect.class));
			}
		});
		lay_notification = (LinearLayout) findViewById(R.id.lay_notification);
		lay_notification.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				hideSetting();

				Intent i = new Intent(m_activity, Bildirimler.class);
				i.putExtra("call_type", "1");
				startActivity(i);

			}
		});

		lay_exit = (LinearLayout) findViewById(R.id.lay_exit);
		lay_exit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				hideSetting();

				// Logging out clears the in-memory user, the stored USER, the address and the
				// stored ADDRESS, and rewrites CHARGE. All of these edits are saved by the single
				// commit at the end.
				APP.main_user = null;
				APP.editor.putString("USER", null);
				tv_user.setText(APP.main_user != null ? APP.main_user.email
						: getString(R.string.s_misafir));

				// part6 is only set after a successful load; a null or non-numeric value keeps the
				// current charge, like the guarded parses in Connection.
				try {
					APP.delivery_charge_amount = Double.parseDouble(part6);
				} catch (NumberFormatException | NullPointerException e) {
				}
				// The charge is stored as text with two decimal places, using the value left by
				// the parse above or the earlier one if that parse failed.
				APP.editor.putString("CHARGE",
						APP.formatFigureTwoPlaces(APP.delivery_charge_amount));

				APP.address = null;
				APP.editor.putString("ADDRESS", null);
				APP.editor.commit();

				final MaterialDialog mMaterialDialog = new MaterialDialog(
						m_activity);
				mMaterialDialog
						.setTitle(getString(R.string.s_cikis))
						.setMessage(
								getString(R.string.s_cikis_aciklama2))
						.setPositiveButton(getString(R.string.s_tamam),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mMaterialDialog.dismiss();
									}
								}).show();
			}
		});

		lay_dismiss = (LinearLayout) findViewById(R.id.lay_dismiss);
		lay_dismiss.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				hideSetting();
			}
		});

		// Any stored value other than the exact string "true" counts as off, and so does a missing
		// "music" key, which defaults to "false".
		APP.musicOn = "true".equals(APP.myPrefs.getString("music", "false"));
		if (APP.musicOn) {
			APP.playSound();
		}
		lay_setting = (LinearLayout) findViewById(R.id.lay_setting);

		top_left = (LinearLayout) findViewById(R.id.top_left);
		top_left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The icon is set to the opposite of APP.musicOn as it stands before APP.playSound
				// is called.
				if (APP.musicOn) {
					img_music.setImageResource(R.drawable.music_off);
				} else {
					img_music.setImageResource(R.drawable.music_on);
				}
				APP.playSound();
			}
		});

		top_right = (LinearLayout) findViewById(R.id.top_right);
		top_right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(m_activity, Terms.class));
			}
		});
		top_right2 = (LinearLayout) findViewById(R.id.top_right2);
		top_right2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// A guest is sent to Login. A logged-in user gets the settings panel toggled
				// instead.
				if (APP.main_user == null) {
					startActivity(new Intent(m_activity, Login.class));
				} else {
					if (show_setting) {
						hideSetting();
					} else {
						showSetting();
					}
				}
			}
		});

		img_music = (ImageView) findViewById(R.id.img_music);

		tv_baslik = (TopTextView) findViewById(R.id.tv_baslik);
		tv_user = (MyTextView) findViewById(R.id.tv_user);

		list = (ListView) findViewById(R.id.list);

		View head = LayoutInflater.from(m_activity).inflate(
				R.layout.a_head_row2, null);

		pager = (AutoScrollViewPager) head.findViewById(R.id.pager);
		lay_where = (RelativeLayout) head.findViewById(R.id.lay_where);
		// The empty listener only makes lay_where clickable; onPostExecute later enables or
		// disables it from part12.
		lay_where.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		// The pager starts auto-scrolling here, but it gets its MainAdapter only after a
		// successful load.
		pager.startAutoScroll(5000);
		pager.setScrollDurationFactor(5);
		pager.setInterval(5000);

		// The header is added before onPostExecute calls setAdapter on the list, which older
		// Android versions require for header views.
		list.addHeaderView(head);

		// PROGRESS DIALOG
		pd.show();
		// pd stays on screen until onPostExecute dismisses it, whatever the result.
		new Connection().execute("");
	}

	/**
	 * While the hide animation runs, the toggle button and every panel row are disabled, so a tap
	 * cannot start a second animation or act on a closing panel. The panel is hidden and
	 * show_setting cleared only in onAnimationEnd.
	 */
	protected void hideSetting() {
		Animation settingAnimation = AnimationUtils.loadAnimation(this,
				R.anim.grow_from_top);
		settingAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
				top_right2.setEnabled(false);
				lay_account.setClickable(false);
				lay_dismiss.setClickable(false);
				lay_exit.setClickable(false);
				lay_notification.setClickable(false);
				lay_profile.setClickable(false);

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				show_setting = false;
				lay_setting.setVisibility(View.GONE);

				top_right2.setEnabled(true);
				lay_account.setClickable(true);
				lay_dismiss.setClickable(true);
				lay_exit.setClickable(true);
				lay_notification.setClickable(true);
				lay_profile.setClickable(true);
			}
		});
		lay_setting.startAnimation(settingAnimation);
	}

	/**
	 * The panel is made visible and show_setting set as the animation starts, so a quick second
	 * tap on top_right2 after the animation ends goes to hideSetting. The rows and the toggle are
	 * locked until it finishes.
	 */
	protected void showSetting() {
		Animation settingAnimation = AnimationUtils.loadAnimation(this,
				R.anim.grow_from_bottom);
		settingAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
				lay_setting.setVisibility(View.VISIBLE);
				show_setting = true;
				top_right2.setEnabled(false);
				lay_setting.setClickable(false);
				lay_account.setClickable(false);
				lay_dismiss.setClickable(false);
				lay_exit.setClickable(false);
				lay_notification.setClickable(false);
				lay_profile.setClickable(false);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				top_right2.setEnabled(true);
				lay_account.setClickable(true);
				lay_dismiss.setClickable(true);
				lay_exit.setClickable(true);
				lay_notification.setClickable(true);
				lay_profile.setClickable(true);
			}
		});
		lay_setting.startAnimation(settingAnimation);
	}

	@Override
	public void onBackPressed() {
		ParentMenu.group.back();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the default finish does not run and
		// ParentMenu.group decides what back does.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ParentMenu.group.back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * IMAGE SLIDER VIEW
	 * */
	private class MainAdapter extends PagerAdapter {

		/**
		 * Builds one page per part2 URL. Ion shows the placeholder while loading and also on
		 * error.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			FrameLayout layout = new FrameLayout(m_activity);

			View vi = inflater.inflate(R.layout.a_slider_item, null);
			ImageView iv = (ImageView) vi.findViewById(R.id.img);
			Ion.with(iv).error(R.drawable.place_holder).fitXY()
					.placeholder(R.drawable.place_holder)
					.load(part2[position]);
			iv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(m_activity, GaleriAll.class);
					// All slider URLs are joined back with the "[#]" separator they were split on.
					// For example, ["a.jpg","b.jpg"] becomes "a.jpg[#]b.jpg" for GaleriAll.
					i.putExtra("photo", TextUtils.join("[#]", part2));
					startActivity(i);
				}
			});
			container.addView(vi);
			return vi;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object obj) {
			container.removeView((FrameLayout) obj);
		}

		@Override
		public int getCount() {
			// The page count follows part2, so this adapter must not be attached before Connection
			// has filled part2.
			return part2.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	/**
	 * LETS SAY GIFT
	 */
	private void gift() {

		// Shows a full-screen, titleless, transparent dialog that neither the back key nor an
		// outside touch can close; only the ok view dismisses it.
		final Dialog code_dialog = new Dialog(m_activity,
				android.R.style.Theme_Black_NoTitleBar);
		code_dialog.getWindow().getAttributes().windowAnimations = R.style.Exit_exit;
		code_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		code_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		code_dialog.setContentView(R.layout.a_dialog_gift);

		code_dialog.setCancelable(false);
		code_dialog.setCanceledOnTouchOutside(false);

		MyTextView title = (MyTextView) code_dialog.findViewById(R.id.title);
		// part15[0] is the title. The description is part15[1] if present, else empty, so a reply
		// with only a title still works.
		title.setText(part15[0]);

		MyTextView desc = (MyTextView) code_dialog.findViewById(R.id.desc);
		desc.setText(part15.length > 1 ? part15[1] : "");

		// Kapat
		MyTextView ok = (MyTextView) code_dialog.findViewById(R.id.ok);
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				code_dialog.dismiss();
			}
		});

		code_dialog.show();
		// The sound plays once, and the player releases itself when playback completes.
		MediaPlayer mp = MediaPlayer.create(getApplicationContext(),
				R.raw.right);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
		mp.start();
	}

	/**
	 * ASYNC TASK
	 */

	private class Connection extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... args) {
			try {

				String link = APP.online;
				URL url = new URL(link);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// The read timeout is 10 s and the connect timeout 15 s. A timeout throws and ends
				// up in the catch that returns "false".
				conn.setReadTimeout(10000 /* milliseconds */);
				conn.setConnectTimeout(15000 /* milliseconds */);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();

				InputStream is = conn.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"));
				String webPage = "", data = "";

				// readLine drops line breaks, so the lines are joined with nothing between them;
				// the body must equal "ONLINE" exactly, with no other text.
				while ((data = reader.readLine()) != null) {
					webPage += data;
				}
				reader.close();
				conn.disconnect();

				if (webPage.contentEquals("ONLINE")) {

					XMLParser parser = new XMLParser();
					NodeList nl = null;

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					// A guest sends an empty string as param1. The device id is sent three times,
					// under param2, param4 and param6, and each value is base64-encoded first.
					nameValuePairs.add(new BasicNameValuePair("param1", APP
							.base64Encode(APP.main_user != null ? APP.main_user.id
									: "")));
					nameValuePairs.add(new BasicNameValuePair("param2", APP
							.base64Encode(APP.android_id != null ? APP.android_id
									: "")));
					nameValuePairs.add(new BasicNameValuePair("param4", APP
							.base64Encode(APP.android_id != null ? APP.android_id
									: "")));
					nameValuePairs.add(new BasicNameValuePair("param6", APP
							.base64Encode(APP.android_id != null ? APP.android_id
									: "")));

					String xml = APP.post(nameValuePairs, APP.path
							+ "/get_category_android.php");
					// A null reply or the literal "fail" both count as a failed load.
					if (xml != null && (!xml.contentEquals("fail"))) {

						/*
						 * Delete XML header
						 */
						String sub_xml = xml.substring(xml.indexOf(">") + 1);
						Document doc = parser.getDomElement(sub_xml);

						// GET RESULT
						results = new ArrayList<MenuItem>();
						if (doc != null)
							nl = doc.getElementsByTagName("row");
						// Each row overwrites the same partN fields, so when the reply holds
						// several rows only the last one's values remain.
						for (int i = 0; i < nl.getLength(); i++) {
							Element e = (Element) nl.item(i);
							part1 = APP.base64Decode(parser.getValue(e, "part1"))
									.split("\\[##\\]");
							part2 = APP.base64Decode(parser.getValue(e, "part2"))
									.split("\\[#\\]");
							part3 = APP.base64Decode(parser.getValue(e, "part3"))
									.split("\\[#\\]");
							part4 = APP.base64Decode(parser.getValue(e, "part4"))
									.split("\\[#\\]");
							part5 = APP.base64Decode(parser.getValue(e, "part5"));
							part6 = APP.base64Decode(parser.getValue(e, "part6"));
							part7 = APP.base64Decode(parser.getValue(e, "part7"));
							part8 = APP.base64Decode(parser.getValue(e, "part8"));
							part9 = APP.base64Decode(parser.getValue(e, "part9"));
							part10 = APP.base64Decode(parser.getValue(e, "part10"));
							part11 = APP.base64Decode(parser.getValue(e, "part11"));
							part12 = APP.base64Decode(parser.getValue(e, "part12"));
							part13 = APP.base64Decode(parser.getValue(e, "part13"));
							part14 = APP.base64Decode(parser.getValue(e, "part14"));
							part15 = APP.base64Decode(parser.getValue(e, "part15"))
									.split("\\[#\\]");
						}

						// An empty part13 means success. Any text in it is returned as "rest" and
						// later shown as the error message, and the APP globals are left
						// untouched.
						if (part13.contentEquals("")) {

							// Splitting an empty string yields a single empty element, so an empty
							// part1 is detected through part1[0] and gives an empty list.
							if (!part1[0].contentEquals("")) {

								for (int i = 0; i < part1.length; i++) {

									// Each item is split on "[#]", and its first five pieces are
									// passed in order, with missing ones as empty strings. For
									// example, "7[#]Soup" gives temp of length 2, so the last
									// three arguments are "".
									String[] temp = part1[i].split("\\[#\\]");

									MenuItem ai = new MenuItem(
											temp.length > 0 ? temp[0] : "",
											temp.length > 1 ? temp[1] : "",
											temp.length > 2 ? temp[2] : "",
											temp.length > 3 ? temp[3] : "",
											temp.length > 4 ? temp[4] : "");
									results.add(ai);
								}

							}

							APP.no_discount_ids = new ArrayList<String>(
									Arrays.asList(part4));

							// Each value is parsed on its own; a value that is not a number leaves
							// that APP global at its previous value without stopping the others.
							try {
								APP.delivery_charge_amount = Double
										.parseDouble(part6);
							} catch (NumberFormatException e) {
							}
							try {
								APP.discount_amount = Double
										.parseDouble(part7);
							} catch (NumberFormatException e) {
							}
							try {
								APP.discount_limit = Double.parseDouble(part8);
							} catch (NumberFormatException e) {
							}
							try {
								APP.order_limit = Double.parseDouble(part9);
							} catch (NumberFormatException e) {
							}
							try {
								APP.extra_amount = Double.parseDouble(part10);
							} catch (NumberFormatException e) {
							}
							// part11 is copied as text without any check.
							APP.extra_title = part11;
							return "true";
						} else {
							return "rest";
						}

					} else {
						return "false";
					}
				} else {
					return "false";
				}

			} catch (Exception e) {
				// Any exception, including network and parsing errors, is reported as "false", so
				// the retry dialog appears.
				return "false";
			}
		}

		/**
		 * Runs on the main thread after doInBackground, so the views and the APP values set in the
		 * background can be used here.
		 */
		protected void onPostExecute(String result) {

			if (pd != null)
				pd.dismiss();

			if (result.contentEquals("true")) {

				// A new lazy adapter is created on each successful load, wrapping the freshly
				// built results list.
				adapter = new lazy(results);
				list.setAdapter(adapter);
				adapter.notifyDataSetChanged();

				pager.setAdapter(new MainAdapter());

				// The gift dialog opens 500 ms after the list and slider are set, and only when
				// the gift title is not empty.
				if (!part15[0].contentEquals("")) {
					// LETS SAY GIFT
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							gift();
						}
					}, 500);
				}

				// "OFF" disables lay_where and dims it to 30% opacity. Any other value, including
				// an empty one, enables it at full opacity.
				if (part12.contentEquals("OFF")) {
					lay_where.setClickable(false);
					lay_where.setEnabled(false);
					lay_where.setAlpha(0.3f);
				} else {
					lay_where.setClickable(true);
					lay_where.setEnabled(true);
					lay_where.setAlpha(1.0f);
				}

			} else if (result.contentEquals("rest")) {

				// The server message in part13 is shown, and closing the dialog finishes this
				// activity. An outside touch does not dismiss it.
				final MaterialDialog mMaterialDialog = new MaterialDialog(
						m_activity);
				mMaterialDialog
						.setTitle(getResources().getString(
								R.string.s_islem_basarisiz))
						.setMessage(part13)
						.setPositiveButton(
								getResources().getString(R.string.s_kapat),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mMaterialDialog.dismiss();
										finish();
									}
								})
						.setCanceledOnTouchOutside(false).show();

			} else {

				// A connection failure offers a retry or a cancel. An outside touch dismisses the
				// dialog without doing either.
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
										// An AsyncTask instance can run only once, so each retry
										// makes a new Connection and shows pd again.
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
	 * MENU LIST ADAPTER
	 */
	public class lazy extends BaseAdapter {

		/**
		 * Adapts the MenuItem list to a_menu_row views. Recycled rows keep their looked-up child
		 * views in a ViewHolder tag.
		 */
		private LayoutInflater inflater = null;
		private ArrayList<MenuItem> data;

		public lazy(ArrayList<MenuItem> d) {
			data = d;
			inflater = LayoutInflater.from(m_activity);
		}

		public int getCount() {
			return data.size();
		}

		public MenuItem getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder;
			// A row is inflated only when the list has no recycled view to offer. Otherwise the
			// holder stored in its tag avoids repeating findViewById.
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
			holder.desc.setText(data.get(position).getDesc());
			Ion.with(holder.img)
					.placeholder(R.drawable.place_holder)
					.error(R.drawable.place_holder)
					.load(results.get(position).getImage());

			// The description is shown only when the item's visible flag is exactly "1"; every
			// other value hides it.
			if (data.get(position).getVisible().contentEquals("1")) {
				holder.desc.setVisibility(View.VISIBLE);
			} else {
				holder.desc.setVisibility(View.GONE);
			}

			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens MenuSub inside the parent group instead of as a separate screen,
					// passing the item's title and id. It is started under the id "tab2" with
					// CLEAR_TOP, and its decor view is tagged with ParentMenu.tab2 before it
					// replaces the current view.
					Intent i = new Intent(m_activity, MenuSub.class);
					i.putExtra("title", data.get(position).getTitle());
					i.putExtra("main_id", data.get(position).getId());
					View view = ParentMenu.group
							.getLocalActivityManager()
							.startActivity("tab2",
									i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
							.getDecorView();
					view.setId(ParentMenu.tab2);

					// ACTIVIYTY OLARAK ACILAN MENU
					ParentMenu.group.replaceView(view);
				}
			});
			return convertView;
		}

		public class ViewHolder {
			MyTextView title;
			MyTextView desc;
			ImageView img;
		}
	}
}
