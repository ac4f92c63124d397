/*
 * Drives the Promotions tab of Main against the test server: the list, a promotion's sizes and
 * options, adding to the basket and retrying after a failed load. Main is built with tab 2
 * selected, and ParentProm's local activity manager holds the list as tab1 and the chosen
 * promotion as tab2. Each helper waits for its screen's rows or for a dialog, so a failed load
 * does not stall it. Every MediaPlayer created is kept so the add sound can be checked, and
 * APP.online is saved before each test and put back after.
 */
package com.gallaza.moulinrouge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gallaza.moulinrouge.app.Main;
import com.gallaza.moulinrouge.app.menu.MenuSubSub;
import com.gallaza.moulinrouge.app.menu.ParentMenu;
import com.gallaza.moulinrouge.app.prom.ParentProm;
import com.gallaza.moulinrouge.app.prom.PromotionProduct;
import com.gallaza.moulinrouge.app.prom.Promotions;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.StubServer;

import tr.brirovex.classes.MenuSubItem;
import tr.brirovex.classes.PromotionItem;

@RunWith(RobolectricTestRunner.class)
public class PromotionsTest extends AppTestBase {

	/**
	 * Filled by the ShadowMediaPlayer create listener, newest last.
	 */
	private final List<MediaPlayer> sounds = new ArrayList<>();
	private String online;

	@Before
	public void newUser() {
		APP.main_user = null;
		online = APP.online;
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
	}

	@After
	public void restore() {
		APP.online = online;
	}

	/** Main with the Promotions tab shown; the list once it has loaded (or failed). */
	private Promotions list() throws Exception {
		Robolectric.buildActivity(Main.class).setup();
		APP.mTabHost.setCurrentTab(2);
		final Promotions p = (Promotions) ParentProm.group.getLocalActivityManager().getActivity("tab1");
		// A dialog title also ends the wait, so on a connection error the list comes back with no
		// adapter.
		waitFor(() -> ((ListView) p.findViewById(R.id.list)).getAdapter() != null || dialogTitle() != null);
		return p;
	}

	/** Taps the row at pos and waits for the promotion screen's options (or a failure). */
	private PromotionProduct open(Promotions p, int pos) throws Exception {
		ListView l = (ListView) p.findViewById(R.id.list);
		// Position and id are both pos, and no row view is passed.
		l.performItemClick(null, pos, pos);
		final PromotionProduct pp = (PromotionProduct) ParentProm.group.getLocalActivityManager().getActivity("tab2");
		waitFor(() -> rows(pp).getChildCount() > 0 || dialogTitle() != null);
		return pp;
	}

	private static LinearLayout rows(Activity a) {
		return (LinearLayout) a.findViewById(R.id.lay_main);
	}

	/** Taps option row i and picks choice c in the dialog it opens. */
	private static void choose(Activity a, int i, int c) {
		rows(a).getChildAt(i).performClick();
		ListView l = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		// Unlike pick in MenuTest, this passes a real row view built from the adapter as the
		// clicked view.
		l.performItemClick(l.getAdapter().getView(c, null, l), c, c);
	}

	@Test
	public void tabListsPromotionsAndRowOpensProduct() throws Exception {
		Promotions p = list();
		ListView l = (ListView) p.findViewById(R.id.list);
		assertEquals(2, l.getAdapter().getCount());
		View row = l.getAdapter().getView(1, null, l);
		assertEquals("Lunch Menu", text(row, R.id.title));
		assertEquals("Any pizza with a drink", text(row, R.id.desc));
		assertNotNull(((ImageView) row.findViewById(R.id.img)).getDrawable());
		// The intent carries the title, the promotion id as main_id and the row's item, whose size
		// field holds the description text.
		Intent i = open(p, 1).getIntent();
		assertEquals("Lunch Menu", i.getStringExtra("title"));
		assertEquals("102", i.getStringExtra("main_id"));
		assertEquals("Any pizza with a drink", ((PromotionItem) i.getSerializableExtra("item")).getSize());
	}

	@Test
	public void productShowsSizesAndOptions() throws Exception {
		PromotionProduct pp = open(list(), 0);
		View v = pp.getWindow().getDecorView();
		assertEquals("Pizza Deal", text(v, R.id.tv_title));
		assertEquals("2 large pizzas and a drink", text(v, R.id.tv_desc));
		assertEquals("Deal- £19.99", text(v, R.id.tv_price));
		// The promotion screen hides both count buttons.
		assertEquals(View.GONE, pp.findViewById(R.id.img_plus).getVisibility());
		assertEquals(View.GONE, pp.findViewById(R.id.img_subtract).getVisibility());
		LinearLayout r = rows(pp);
		// Four option rows: two Required, one Extra and one Request.
		assertEquals(4, r.getChildCount());
		assertEquals("Required", text(r.getChildAt(0), R.id.type));
		assertEquals("Extra", text(r.getChildAt(2), R.id.type));
		assertEquals("Request", text(r.getChildAt(3), R.id.type));
		// two paid extras at the size's extra price
		r.getChildAt(2).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		ListView l = (ListView) d.findViewById(R.id.list);
		l.performItemClick(null, 0, 0);
		l.performItemClick(null, 1, 1);
		d.findViewById(R.id.img).performClick();
		// Two extras at 1.20 each: 19.99 + 2.40 = 22.39.
		assertEquals("22.39", text(v, R.id.tv_total));
		// another size: new price, options reset
		pp.findViewById(R.id.tv_price).performClick();
		l = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		l.performItemClick(null, 1, 1);
		// Size row 1 gives 23.99, with no extras counted in the total.
		assertEquals("Deal with dessert-£23.99", text(v, R.id.tv_price));
		assertEquals("23.99", text(v, R.id.tv_total));
		assertEquals("Extra toppings", text(rows(pp).getChildAt(2), R.id.title));
	}

	@Test
	public void addNeedsRequiredThenGoesToBasketOncePerPromotion() throws Exception {
		Promotions p = list();
		PromotionProduct pp = open(p, 0);
		// Required rows are checked in order: the first unchosen one turns yellow and nothing is
		// added.
		pp.findViewById(R.id.lay_add).performClick();
		assertEquals("Selection Needed", dialogTitle());
		assertEquals(Color.YELLOW, ((ColorDrawable) rows(pp).getChildAt(0).getBackground()).getColor());
		assertEquals(0, APP.parent.size());
		choose(pp, 0, 0);
		pp.findViewById(R.id.lay_add).performClick();
		assertEquals(0, APP.parent.size());
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) rows(pp).getChildAt(0).getBackground()).getColor());
		assertEquals(Color.YELLOW, ((ColorDrawable) rows(pp).getChildAt(1).getBackground()).getColor());
		choose(pp, 1, 1);
		rows(pp).getChildAt(3).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.et_message)).setText("No onions");
		d.findViewById(R.id.img_done).performClick();
		pp.findViewById(R.id.lay_add).performClick();
		// The name field joins the size name with the description, and the details give each
		// choice as title#value, separated by ##.
		assertEquals("101#1#Deal 2 large pizzas and a drink#19.99#0#1", APP.parent.get(0));
		assertEquals("First pizza#Margherita##Second pizza#Pepperoni##Special Request#No onions", APP.child.get(0));
		assertEquals("1", APP.basketBadge.getText().toString());
		assertEquals(View.VISIBLE, APP.basketBadge.getVisibility());
		// Adding plays the newest sound and returns the group to the list, whose view is the only
		// one in its history.
		assertTrue(sounds.get(sounds.size() - 1).isPlaying());
		assertEquals(1, ParentProm.group.history.size());
		assertTrue(ParentProm.group.history.get(0) == p.getWindow().getDecorView());

		// the same promotion again is refused, another one is taken
		pp = open(p, 0);
		// Promotion 101 is refused even though both choices differ, whereas a menu product with
		// different details is taken.
		choose(pp, 0, 1);
		choose(pp, 1, 1);
		pp.findViewById(R.id.lay_add).performClick();
		assertEquals("Already in Basket", dialogTitle());
		assertEquals(1, APP.parent.size());
		pp.findViewById(R.id.top_left).performClick();
		// Lunch Menu has no required options, so Add takes it at once at its Small price of 9.50.
		open(p, 1).findViewById(R.id.lay_add).performClick();
		assertEquals(2, APP.parent.size());
		assertEquals("102#1#Small Any pizza with a drink#9.50#0#1", APP.parent.get(1));

		// a menu product can still be added
		ParentMenu.group.getLocalActivityManager().startActivity("tab3", new Intent(ParentMenu.group, MenuSubSub.class)
				.putExtra("title", "Drinks").putExtra("main_id", "2").putExtra("item", new MenuSubItem("21", "Cola", "330 ml can", "")));
		// MenuSubSub was started directly in the menu group's tab3 with Cola's extras; this waits
		// for its option rows before adding.
		final Activity m = ParentMenu.group.getLocalActivityManager().getActivity("tab3");
		waitFor(() -> rows(m).getChildCount() > 0);
		m.findViewById(R.id.lay_add).performClick();
		assertEquals(3, APP.parent.size());
		assertEquals("21#1#Cola#1.80#1#0", APP.parent.get(2));
		assertEquals("3", APP.basketBadge.getText().toString());
	}

	@Test
	public void onePricePromotionGoesToBasketWithItsOwnText() throws Exception {
		StubServer.Product one = new StubServer.Product();
		// A third promotion with one price and one optional group, removed in the finally.
		one.id = "103"; one.title = "Family Deal"; one.desc = "Pizza, garlic bread and a drink";
		one.image = "pizza.png"; one.prices = "14.75"; one.options = "Dips[#]0[#]0[##]Garlic[#]Barbecue";
		server.promotions.add(one);
		try {
			PromotionProduct pp = open(list(), 2);
			assertEquals("£14.75", text(pp.getWindow().getDecorView(), R.id.tv_price));
			rows(pp).getChildAt(0).performClick();
			// With no sizes, the extra price reads £0.00 each, and confirming with nothing chosen
			// keeps the total at 14.75.
			assertEquals("Dips ( £0.00 each )", dialog(R.id.title));
			ShadowDialog.getLatestDialog().findViewById(R.id.img).performClick();
			assertEquals("14.75", text(pp.getWindow().getDecorView(), R.id.tv_total));
			pp.findViewById(R.id.lay_add).performClick();
			// The line names the promotion by its description, and with nothing chosen the details
			// read No Details.
			assertEquals("103#1#Pizza, garlic bread and a drink#14.75#0#1", APP.parent.get(APP.parent.size() - 1));
			assertEquals("No Details", APP.child.get(APP.child.size() - 1));
		} finally {
			server.promotions.remove(one);
		}
	}

	@Test
	public void unreachableServerOffersRetry() throws Exception {
		APP.online = "http://localhost:1/online.php";
		Promotions p = list();
		assertEquals("Connection Error", dialogTitle());
		APP.online = online;
		// APP.online is restored before btn_p is tapped, so the reload reaches the server and
		// shows both promotions.
		ShadowDialog.getLatestDialog().findViewById(me.drakeet.materialdialog.R.id.btn_p).performClick();
		waitFor(() -> ((ListView) p.findViewById(R.id.list)).getAdapter() != null);
		assertEquals(2, ((ListView) p.findViewById(R.id.list)).getAdapter().getCount());

		APP.online = "http://localhost:1/online.php";
		// The same failure and retry on the promotion screen, which then shows its four option
		// rows.
		PromotionProduct pp = open(p, 0);
		assertEquals("Connection Error", dialogTitle());
		APP.online = online;
		ShadowDialog.getLatestDialog().findViewById(me.drakeet.materialdialog.R.id.btn_p).performClick();
		waitFor(() -> rows(pp).getChildCount() == 4);
	}
}
