/*
 * Exercises the address screens against the stub server: choosing a delivery address for the
 * basket, listing saved addresses, and adding or editing one through the AddressSingle form. Each
 * test signs in a fresh user known only to the server and to APP.main_user, seeds
 * server.addresses, then builds or follows the activities. It checks rows it lays out itself,
 * MaterialDialog texts, APP's address and charge, and the stored preferences. APP.online is saved
 * before each test and put back after, because some tests point it at an unreachable port.
 */
package com.gallaza.moulinrouge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gallaza.moulinrouge.app.AddressSelect;
import com.gallaza.moulinrouge.app.AddressSingle;
import com.gallaza.moulinrouge.app.Login;
import com.gallaza.moulinrouge.app.Main;
import com.gallaza.moulinrouge.app.MyAddresses;
import com.gallaza.moulinrouge.app.basket.ParentBasket;
import com.gallaza.moulinrouge.app.menu.ParentMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AddressTest extends AppTestBase {

	/**
	 * Counts the users made so far in this run; together with the clock digits it keeps each uid
	 * distinct, so the first user at a nanoTime ending in 04217 is "a814217".
	 */
	static int n;
	String uid, online;

	@Before
	public void signIn() {
		online = APP.online;
		uid = "a8" + (++n) + System.nanoTime() % 100000;
		server.users.put(uid, new StubServer.User(uid, "Ann", "Lee", uid + "@example.com", "0770", "pw", "01-01-1990", "Ms"));
		APP.main_user = new USER(uid, "Ann", "Lee", uid + "@example.com", "0770", "pw", "01-01-1990", "Ms");
		// No address and a zero charge, so any value seen later was set by the screen under test.
		APP.address = null;
		APP.delivery_charge_amount = 0;
	}

	@After
	public void restore() {
		APP.online = online;
	}

	private StubServer.Address addr(String id, String title) {
		// Owned by the test's user and added straight to the server's list; complete() gives the
		// text the screens are expected to show.
		StubServer.Address a = new StubServer.Address(id, uid, title, "1 " + title + " Rd", "Flat 3", "Gate", "Leeds", "Headingley", "LS6 1AA", "02-02-2024");
		server.addresses.add(a);
		return a;
	}

	/** Lays the list out and returns its i-th child (rows, then the footer). */
	private static View row(ListView list, int i) {
		// ListView creates child views only during layout, so it is measured and laid out at a
		// fixed 480 by 2000 before getChildAt; the tall height keeps the footer inside the
		// laid-out area.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list.getChildAt(i);
	}

	private static int icon(View r) {
		// The resource id the row's image was created from, which tells ic_check from ic_uncheck.
		return shadowOf(((android.widget.ImageView) r.findViewById(R.id.img)).getDrawable()).getCreatedFromResId();
	}

	/** Title and message of the MaterialDialog on top, or null. */
	private static String[] dialog() {
		// Only the latest dialog is read; the result is null when it is closed or has no
		// MaterialDialog title, so a dismissed dialog is not read twice.
		Dialog d = ShadowDialog.getLatestDialog();
		View t = d == null || !d.isShowing() ? null : d.findViewById(me.drakeet.materialdialog.R.id.title);
		return t == null ? null : new String[] { ((TextView) t).getText().toString(), text(d.getWindow().getDecorView(), me.drakeet.materialdialog.R.id.message) };
	}

	private static void dismissDialog() {
		// Closing the latest dialog makes dialog() return null until the screen shows a new one.
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null) d.dismiss();
	}

	private static int count(Activity a) {
		ListView l = (ListView) a.findViewById(R.id.list);
		// Counts rows only, because the footer is subtracted from the adapter's count; -1 means
		// the list has no adapter yet.
		return l.getAdapter() == null ? -1 : l.getAdapter().getCount() - l.getFooterViewsCount();
	}

	private AddressSingle single(String type, StubServer.Address a) {
		// call_type "0" opens an empty form for adding, and "1" opens an edit form filled from the
		// extras of a.
		Intent i = new Intent().putExtra("call_type", type);
		if (a != null) i.putExtra("s_id", a.id).putExtra("s_title", a.title).putExtra("s_line1", a.line1).putExtra("s_line2", a.line2)
				.putExtra("s_post", a.post).putExtra("s_more", a.additional).putExtra("s_city", a.city).putExtra("s_city_sub", a.sub);
		return Robolectric.buildActivity(AddressSingle.class, i).setup().get();
	}

	private static void fill(Activity s, String... v) {
		// Values go in this order: title, line1, line2, post, city, city_sub, more, so exactly
		// seven are needed.
		int[] ids = { R.id.et_title, R.id.et_line1, R.id.et_line2, R.id.et_post, R.id.et_city, R.id.et_city_sub, R.id.et_more };
		for (int i = 0; i < ids.length; i++) ((TextView) s.findViewById(ids[i])).setText(v[i]);
	}

	@Test
	public void selectStoresAddressWithChargeAndBasketShowsIt() throws Exception {
		// The charge setting is set to 3.75 for this test and restored in finally, so the other
		// tests keep the server default.
		String charge = server.settings.get("delivery_charge");
		server.settings.put("delivery_charge", "3.75");
		try {
			addr("9001", "Home");
			StubServer.Address work = addr("9002", "Work");
			ActivityController<Main> mc = Robolectric.buildActivity(Main.class).setup();
			// The menu's lay_account only has to start AddressSelect here.
			ParentMenu.group.getLocalActivityManager().getActivity("tab1").findViewById(R.id.lay_account).performClick();
			next(mc.get(), AddressSelect.class);
			// Tab index 3 is the basket, whose tv_select_address opens the same screen.
			APP.mTabHost.setCurrentTab(3);
			Activity basket = ParentBasket.group.getLocalActivityManager().getActivity("tab1");
			basket.findViewById(R.id.tv_select_address).performClick();
			AddressSelect sel = loaded(next(mc.get(), AddressSelect.class));

			ListView list = (ListView) sel.findViewById(R.id.list);
			assertEquals(2, count(sel));
			assertEquals("Work", text(row(list, 1), R.id.title));
			assertEquals(work.complete(), text(row(list, 1), R.id.address));
			View foot = row(list, 2);
			// The footer stays disabled, and its tv does nothing, until a row is chosen.
			assertFalse(foot.isEnabled());
			foot.findViewById(R.id.tv).performClick();
			assertNull(APP.address);
			assertFalse(sel.isFinishing());

			// Choosing row 1 checks it, unchecks the other row and enables the footer.
			row(list, 1).performClick();
			assertEquals(R.drawable.ic_check, icon(row(list, 1)));
			assertEquals(R.drawable.ic_uncheck, icon(row(list, 0)));
			assertTrue(row(list, 2).isEnabled());
			// Confirming stores the address and the server's charge in APP and in preferences,
			// then closes the screen.
			row(list, 2).findViewById(R.id.tv).performClick();
			assertEquals("9002", APP.address.getId());
			assertEquals(3.75, APP.delivery_charge_amount, 0);
			assertEquals("3.75", APP.myPrefs.getString("CHARGE", null));
			assertTrue(APP.myPrefs.getString("ADDRESS", "").contains("Work"));
			assertTrue(sel.isFinishing());

			// After Main resumes, the basket shows the address and the charge with a pound sign
			// and two decimals.
			mc.pause().resume();
			assertEquals(work.complete(), text(basket.getWindow().getDecorView(), R.id.tv_adres));
			assertEquals("£3.75", text(basket.getWindow().getDecorView(), R.id.tv_delivery));

			// When signed out, the same button leads to Login instead.
			APP.main_user = null;
			basket.findViewById(R.id.tv_select_address).performClick();
			next(mc.get(), Login.class);
		} finally {
			server.settings.put("delivery_charge", charge);
		}
	}

	@Test
	public void myAddressesListsAndOpensTheFormToAddOrEdit() throws Exception {
		StubServer.Address a = addr("9101", "Home");
		AddressSelect sel = loaded(Robolectric.buildActivity(AddressSelect.class).setup().get());
		sel.findViewById(R.id.top_right).performClick();
		MyAddresses my = loaded(next(sel, MyAddresses.class));
		ListView list = (ListView) my.findViewById(R.id.list);
		// Each row shows the title, the full address, the date, and the district and city joined
		// by " / ".
		View r = row(list, 0);
		assertEquals("Home", text(r, R.id.title));
		assertEquals(a.complete(), text(r, R.id.address));
		assertEquals("02-02-2024", text(r, R.id.date));
		assertEquals("Headingley / Leeds", text(r, R.id.city));

		// top_right starts AddressSingle with call_type 0 and blank fields; a row click starts it
		// with call_type 1 and every field filled from that address.
		my.findViewById(R.id.top_right).performClick();
		AddressSingle add = next(my, AddressSingle.class);
		assertEquals("0", add.getIntent().getStringExtra("call_type"));
		assertEquals("", text(add.getWindow().getDecorView(), R.id.et_title));

		list.performItemClick(r, 0, 0);
		AddressSingle edit = next(my, AddressSingle.class);
		assertEquals("1", edit.getIntent().getStringExtra("call_type"));
		int[] ids = { R.id.et_title, R.id.et_line1, R.id.et_line2, R.id.et_post, R.id.et_city, R.id.et_city_sub, R.id.et_more };
		String[] want = { "Home", "1 Home Rd", "Flat 3", "LS6 1AA", "Leeds", "Headingley", "Gate" };
		for (int i = 0; i < ids.length; i++) assertEquals(want[i], text(edit.getWindow().getDecorView(), ids[i]));
	}

	@Test
	public void formRequiresFieldsThenAddsAndUpdatesAndListsFollow() throws Exception {
		ActivityController<MyAddresses> mc = Robolectric.buildActivity(MyAddresses.class).setup();
		// A fresh user has no addresses, so the list starts empty.
		assertEquals(0, count(loaded(mc.get())));

		AddressSingle s = single("0", null);
		int before = server.addresses.size();
		// Each attempt leaves one required field blank: the title, line2 as spaces only, or
		// city_sub. more is blank in every attempt, including the valid one later, so it is
		// optional. None of these may reach the server.
		String[][] holes = { { "", "1 A St", "B", "LS1", "Leeds", "C", "" }, { "T", "1 A St", "  ", "LS1", "Leeds", "C", "" },
				{ "T", "1 A St", "B", "LS1", "Leeds", "", "" } };
		for (String[] h : holes) {
			// Closing the previous dialog before each try makes dialog() read the new one.
			dismissDialog();
			fill(s, h);
			s.findViewById(R.id.tv_save).performClick();
			assertEquals("Please fill in all the fields.", dialog()[1]);
		}
		assertEquals(before, server.addresses.size());

		dismissDialog();
		// A complete form is added and confirmed through the dialog button, which closes the form.
		fill(s, "Home", "1 A St", "Flat 1", "LS1 1AA", "Leeds", "Centre", "");
		s.findViewById(R.id.tv_save).performClick();
		waitFor(() -> dialog() != null);
		assertEquals("Your address has been added.", dialog()[1]);
		ShadowDialog.getLatestDialog().findViewById(me.drakeet.materialdialog.R.id.btn_p).performClick();
		assertTrue(s.isFinishing());
		// The newest server entry belongs to the user, and complete() joins its parts as line1,
		// line2, sub, city and then post.
		StubServer.Address a = server.addresses.get(server.addresses.size() - 1);
		assertEquals(uid, a.userId);
		assertEquals("1 A St, Flat 1, Centre, Leeds LS1 1AA", a.complete());
		// The server stamps a 10-character date, the same length as the fixture's dates.
		assertEquals(10, a.date.length());

		// Resuming the list activity makes it load again and show the new address.
		mc.pause().resume();
		waitFor(() -> count(mc.get()) == 1);

		// Editing the same address changes its title on the server without adding a record.
		AddressSingle e = single("1", a);
		((TextView) e.findViewById(R.id.et_title)).setText("Office");
		e.findViewById(R.id.tv_save).performClick();
		waitFor(() -> dialog() != null && dialog()[1].contains("updated"));
		assertEquals("Office", a.title);
		assertEquals(before + 1, server.addresses.size());
		mc.pause().resume();
		waitFor(() -> "Office".equals(text(row((ListView) mc.get().findViewById(R.id.list), 0), R.id.title)));

		// an address that is not the user's is refused: the server's message, the form stays open
		dismissDialog();
		a.userId = "0";
		e.findViewById(R.id.tv_save).performClick();
		waitFor(() -> dialog() != null);
		assertEquals("Failed", dialog()[0]);
		assertEquals("This address was not found.", dialog()[1]);
		assertFalse(e.isFinishing());
	}

	@Test
	public void noAddressesGivesEmptyListAndNoServerGivesConnectionDialog() throws Exception {
		// A user with no addresses gets an empty list and no dialog.
		AddressSelect sel = loaded(Robolectric.buildActivity(AddressSelect.class).setup().get());
		assertEquals(0, count(sel));
		assertNull(dialog());

		// With the server unreachable, both list screens and a save show the connection error, and
		// the form stays open.
		APP.online = "http://localhost:1/online";
		for (Class<? extends Activity> c : new Class[] { AddressSelect.class, MyAddresses.class }) {
			dismissDialog();
			loaded(Robolectric.buildActivity(c).setup().get());
			assertEquals("Connection Error", dialog()[0]);
		}
		dismissDialog();
		AddressSingle s = single("0", null);
		fill(s, "Home", "1 A St", "Flat 1", "LS1 1AA", "Leeds", "Centre", "");
		s.findViewById(R.id.tv_save).performClick();
		waitFor(() -> dialog() != null);
		assertEquals("Connection Error", dialog()[0]);
		assertFalse(s.isFinishing());
	}
}
