/*
 * Drives the menu tab of Main under Robolectric against the test server, covering categories, the
 * slider header, settings copied into APP, the gift and closing dialogs, the slider gallery,
 * product screens and adding to the basket. Screens are reached through ParentMenu's local
 * activity manager: Menu in tab1, MenuSub in tab2 and MenuSubSub in tab3, with product walking
 * from one to the next and waiting at each step. The dialog helpers act on whichever dialog
 * Robolectric saw last, so each call must follow the tap that opened that dialog. Server settings
 * are snapshotted before each test and written back after, since several tests change them.
 */
package com.gallaza.moulinrouge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrilin.touchgallery.GalleryWidget.UrlTouchImageView2;
import com.gallaza.moulinrouge.app.Main;
import com.gallaza.moulinrouge.app.menu.Menu;
import com.gallaza.moulinrouge.app.menu.MenuSub;
import com.gallaza.moulinrouge.app.menu.MenuSubSub;
import com.gallaza.moulinrouge.app.menu.ParentMenu;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppTestBase {

	/**
	 * Snapshot of server.settings taken by keep before each test; restore writes it back over any
	 * values a test changed.
	 */
	private Map<String, String> saved;

	@Before
	public void keep() {
		saved = new HashMap<>(server.settings);
		// Each test starts with no signed-in user.
		APP.main_user = null;
	}

	@After
	public void restore() {
		if (saved != null)
			server.settings.putAll(saved);
		// sliderTapOpensGallery adds this slide; removing it keeps the two-page pager that
		// menuLoadsCategoriesSliderSettingsAndGift expects.
		server.sliders.remove("missing.png");
	}

	private Menu menu() throws Exception {
		Robolectric.buildActivity(Main.class).setup();
		Menu m = (Menu) ParentMenu.group.getLocalActivityManager().getActivity("tab1");
		// Either outcome ends the wait: a loaded adapter, or an AlertDialog such as the
		// closing-message or connection-error one. In those cases the adapter stays null, so
		// waiting for it alone would never end.
		waitFor(() -> m.adapter != null || ShadowDialog.getLatestDialog() instanceof AlertDialog);
		return m;
	}

	private static View header(Menu m) {
		ListView list = (ListView) m.findViewById(R.id.list);
		// Position 0 of the ListView's adapter is the header holding the slider pager and
		// lay_where; category rows follow it.
		return list.getAdapter().getView(0, null, list);
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Clicks the view showing the given text in the latest dialog. */
	private static boolean press(View v, String label) {
		// Searches depth-first for an exact text match, clicks the first matching TextView and
		// returns its performClick result, or false if nothing matches.
		if (v instanceof TextView && label.equals(((TextView) v).getText().toString()))
			return v.performClick();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (press(((ViewGroup) v).getChildAt(i), label))
					return true;
		return false;
	}

	private static void pick(int... rows) {
		ListView list = (ListView) dialog().findViewById(R.id.list);
		// Each position is clicked in turn on the latest dialog's list. Clicking a position twice
		// unselects it, so pick(0, 1, 2, 2) in sizesOptionsCountAndTotal leaves only two toppings
		// chosen.
		for (int r : rows)
			list.performItemClick(null, r, r);
	}

	/** Opens category row `cat` of Menu, then product row `prod` of MenuSub. */
	private MenuSubSub product(Menu m, int cat, int prod) throws Exception {
		// The category row is built with a throwaway FrameLayout parent and clicked directly,
		// which opens MenuSub in tab2.
		m.adapter.getView(cat, null, new FrameLayout(m)).performClick();
		MenuSub sub = (MenuSub) ParentMenu.group.getLocalActivityManager().getActivity("tab2");
		waitFor(() -> sub.adapter != null);
		((ListView) sub.findViewById(R.id.list)).performItemClick(null, prod, prod);
		MenuSubSub p = (MenuSubSub) ParentMenu.group.getLocalActivityManager().getActivity("tab3");
		// An empty total means the product's prices have not loaded yet.
		waitFor(() -> text(p.getWindow().getDecorView(), R.id.tv_total).length() > 0);
		return p;
	}

	private static View option(MenuSubSub p, int i) {
		// Option rows are the children of lay_main in order; for Margherita, 0 is Crust, 1 is
		// Extra toppings and 2 is the special request.
		return ((ViewGroup) p.findViewById(R.id.lay_main)).getChildAt(i);
	}

	@Test
	public void menuLoadsCategoriesSliderSettingsAndGift() throws Exception {
		Menu m = menu();
		assertEquals(2, m.adapter.getCount());
		View pizzas = m.adapter.getView(0, null, new FrameLayout(m)), drinks = m.adapter.getView(1, null, new FrameLayout(m));
		assertEquals("Pizzas", text(pizzas, R.id.title));
		// The description line shows for Pizzas and is gone for Drinks.
		assertEquals(View.VISIBLE, pizzas.findViewById(R.id.desc).getVisibility());
		assertEquals("Drinks", text(drinks, R.id.title));
		assertEquals(View.GONE, drinks.findViewById(R.id.desc).getVisibility());
		assertEquals(2, ((ViewPager) header(m).findViewById(R.id.pager)).getAdapter().getCount());
		assertTrue(header(m).findViewById(R.id.lay_where).isEnabled());
		// These APP fields are filled from the server settings while the menu loads.
		assertEquals(2.5, APP.delivery_charge_amount, 0);
		assertEquals(15, APP.discount_amount, 0);
		assertEquals(30, APP.discount_limit, 0);
		assertEquals(10, APP.order_limit, 0);
		assertEquals(0.5, APP.extra_amount, 0);
		assertEquals("Service", APP.extra_title);
		assertTrue(APP.no_discount_ids.contains("101"));
		// The gift dialog only appears after the main looper runs on; 600 ms is enough here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("Welcome gift", text(dialog().getWindow().getDecorView(), R.id.title));

		// An empty gift text still shows the dialog, with an empty description.
		server.settings.put("gift_text", "");
		menu();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("Welcome gift", text(dialog().getWindow().getDecorView(), R.id.title));
		assertEquals("", text(dialog().getWindow().getDecorView(), R.id.desc));
	}

	@Test
	public void closingMessageLocationOffAndNoGift() throws Exception {
		server.settings.put("closing_message", "Closed for a private party");
		Menu m = menu();
		// A non-empty closing message stops the categories from loading: the adapter stays null,
		// and the Close button of the Failed dialog finishes Menu.
		assertNull(m.adapter);
		assertEquals("Failed", dialogTitle());
		assertEquals("Closed for a private party", text(dialog().getWindow().getDecorView(), me.drakeet.materialdialog.R.id.message));
		press(dialog().getWindow().getDecorView(), "Close");
		assertTrue(m.isFinishing());

		server.settings.put("closing_message", "");
		// With location OFF, the where-row is disabled and dimmed to alpha 0.3; with an empty
		// gift_title, no gift dialog with an ok button appears.
		server.settings.put("location", "OFF");
		server.settings.put("gift_title", "");
		m = menu();
		View where = header(m).findViewById(R.id.lay_where);
		assertFalse(where.isEnabled());
		assertEquals(0.3f, where.getAlpha(), 0.001);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertFalse(dialog() != null && dialog().findViewById(R.id.ok) != null);
	}

	@Test
	public void unreachableServerGivesRetryThatLoadsAgain() throws Exception {
		String online = APP.online;
		// Nothing listens on port 1, so the load fails. The finally restores the address before
		// Retry is pressed, so the retry reaches the test server and loads both categories.
		APP.online = "http://localhost:1/online.php";
		Menu m;
		try {
			m = menu();
			assertEquals("Connection Error", dialogTitle());
		} finally {
			APP.online = online;
		}
		press(dialog().getWindow().getDecorView(), "Retry");
		waitFor(() -> m.adapter != null);
		assertEquals(2, m.adapter.getCount());
	}

	@Test
	public void sliderTapOpensGallery() throws Exception {
		// A third slide named missing.png joins the two the server already lists; the photo extra
		// joins their full URLs with [#].
		server.sliders.add("missing.png");
		Menu m = menu();
		ViewPager pager = (ViewPager) header(m).findViewById(R.id.pager);
		View page = (View) pager.getAdapter().instantiateItem(pager, 0);
		page.findViewById(R.id.img).performClick();
		GaleriAll g = next(m, GaleriAll.class);
		String base = "http://localhost:" + server.port() + "/images/";
		assertEquals(base + "slide1.png[#]" + base + "slide2.png[#]" + base + "missing.png", g.getIntent().getStringExtra("photo"));
		View root = g.getWindow().getDecorView();
		// The counter reads page / total; prew is disabled on the first page and next on the last.
		assertEquals("1 / 3", text(root, R.id.tv_page));
		assertFalse(root.findViewById(R.id.prew).isEnabled());
		root.findViewById(R.id.next).performClick();
		assertEquals("2 / 3", text(root, R.id.tv_page));
		assertTrue(root.findViewById(R.id.prew).isEnabled() && root.findViewById(R.id.next).isEnabled());
		root.findViewById(R.id.next).performClick();
		assertEquals("3 / 3", text(root, R.id.tv_page));
		assertFalse(root.findViewById(R.id.next).isEnabled());
		root.findViewById(R.id.prew).performClick();
		assertEquals("2 / 3", text(root, R.id.tv_page));

		ViewGroup viewer = (ViewGroup) root.findViewById(R.id.viewer);
		// All three pages must have finished loading before scale types are compared: the first
		// slide ends as MATRIX and the missing.png one as CENTER.
		waitFor(() -> viewer.getChildCount() == 3 && loaded(viewer, 0) && loaded(viewer, 1) && loaded(viewer, 2));
		assertEquals(ImageView.ScaleType.MATRIX, ((UrlTouchImageView2) viewer.getChildAt(0)).getImageView().getScaleType());
		assertEquals(ImageView.ScaleType.CENTER, ((UrlTouchImageView2) viewer.getChildAt(2)).getImageView().getScaleType());
		root.findViewById(R.id.top_right).performClick();
		assertTrue(g.isFinishing());

		// A single URL with no [#] gives one page, with both arrows disabled.
		root = Robolectric.buildActivity(GaleriAll.class, new Intent().putExtra("photo", base + "slide1.png")).setup().get()
				.getWindow().getDecorView();
		assertEquals("1 / 1", text(root, R.id.tv_page));
		assertFalse(root.findViewById(R.id.prew).isEnabled() || root.findViewById(R.id.next).isEnabled());
	}

	/** The page shows its image (photo or logo) and no longer its progress bar. */
	private static boolean loaded(ViewGroup viewer, int i) {
		UrlTouchImageView2 v = (UrlTouchImageView2) viewer.getChildAt(i);
		return v.getImageView().getVisibility() == View.VISIBLE && v.getChildAt(1).getVisibility() == View.GONE;
	}

	@Test
	public void categoryOpensProductsAndOnePriceProduct() throws Exception {
		Menu m = menu();
		// Category 0 is Pizzas and its product 1 is Garlic Bread, which has one price, so there is
		// no size dropdown and the total equals the price.
		MenuSubSub p = product(m, 0, 1);
		MenuSub sub = (MenuSub) ParentMenu.group.getLocalActivityManager().getActivity("tab2");
		assertEquals("Pizzas", text(sub.getWindow().getDecorView(), R.id.tv_baslik));
		assertEquals(2, sub.adapter.getCount());
		assertEquals("Margherita", sub.adapter.getItem(0).getTitle());
		View root = p.getWindow().getDecorView();
		assertEquals("Garlic Bread", text(root, R.id.tv_title));
		assertEquals("£3.95", text(root, R.id.tv_price));
		assertEquals(View.GONE, root.findViewById(R.id.img_drop).getVisibility());
		assertEquals("3.95", text(root, R.id.tv_total));
		option(p, 0).performClick();
		assertEquals("Dip ( Free )", text(dialog().getWindow().getDecorView(), R.id.title));
		// A free option adds nothing: rows 0 and 2 are joined with a slash in the row title and
		// the total stays 3.95.
		pick(0, 2);
		dialog().findViewById(R.id.img).performClick();
		assertEquals("Dip : Garlic mayo / Chilli sauce", text(option(p, 0), R.id.title));
		assertEquals("3.95", text(root, R.id.tv_total));

		// a paid option on a one-price product: there is no size to take an extra price from
		StubServer.Product chips = new StubServer.Product();
		// Added to group 1 after the two Pizzas products, so it opens as product 2; the finally
		// removes it so other tests still see two.
		chips.id = "13"; chips.group = "1"; chips.title = "Chips"; chips.desc = "Salted"; chips.image = "pizza.png";
		chips.prices = "2.50"; chips.options = "Sauces[#]0[#]0[##]Ketchup[#]Mayo";
		server.products.add(chips);
		try {
			p = product(menu(), 0, 2);
			option(p, 0).performClick();
			// With no sizes, the extra price shows as £0.00 each, and choosing Mayo leaves the
			// total at 2.50.
			assertEquals("Sauces ( £0.00 each )", text(dialog().getWindow().getDecorView(), R.id.title));
			pick(1);
			dialog().findViewById(R.id.img).performClick();
			assertEquals("Sauces : Mayo", text(option(p, 0), R.id.title));
			assertEquals("2.50", text(p.getWindow().getDecorView(), R.id.tv_total));
		} finally {
			server.products.remove(chips);
		}
	}

	@Test
	public void sizesOptionsCountAndTotal() throws Exception {
		// Product 0 of Pizzas is Margherita, which has sizes; it opens at Small, 7.50.
		MenuSubSub p = product(menu(), 0, 0);
		View root = p.getWindow().getDecorView();
		assertEquals(View.VISIBLE, root.findViewById(R.id.img_drop).getVisibility());
		assertTrue(text(root, R.id.tv_price).contains("Small") && text(root, R.id.tv_price).contains("7.50"));
		// Subtracting at count 1 leaves the count at 1, and one plus makes it 2, so the total is 2
		// × 7.50 = 15.00.
		root.findViewById(R.id.img_subtract).performClick();
		assertEquals("1", text(root, R.id.tv_count));
		root.findViewById(R.id.img_plus).performClick();
		assertEquals("15.00", text(root, R.id.tv_total));

		option(p, 1).performClick();
		assertEquals("Extra toppings ( £0.80 each )", text(dialog().getWindow().getDecorView(), R.id.title));
		pick(0, 1);
		dialog().findViewById(R.id.img).performClick();
		// Two toppings at 0.80 each give (7.50 + 1.60) × 2 = 18.20.
		assertEquals("18.20", text(root, R.id.tv_total));

		// Choosing Large (row 1) resets the count to 1 and the total to 10.50, and clears the
		// chosen toppings from the option title.
		root.findViewById(R.id.tv_price).performClick();
		pick(1);
		assertTrue(text(root, R.id.tv_price).contains("Large") && text(root, R.id.tv_price).contains("10.50"));
		assertEquals("1", text(root, R.id.tv_count));
		assertEquals("10.50", text(root, R.id.tv_total));
		assertEquals("Extra toppings", text(option(p, 1), R.id.title));

		option(p, 0).performClick();
		// Crust takes a single choice and closes on the pick, with no confirm tap.
		assertEquals("Crust", text(dialog().getWindow().getDecorView(), R.id.title));
		pick(1);
		assertEquals("Thick", text(option(p, 0), R.id.title));
		option(p, 1).performClick();
		// Large raises the topping price to 1.20. Rows 0 and 1 stay chosen after row 2 is toggled
		// on and off, so (10.50 + 2.40) × 2 = 25.80.
		assertEquals("Extra toppings ( £1.20 each )", text(dialog().getWindow().getDecorView(), R.id.title));
		pick(0, 1, 2, 2);
		dialog().findViewById(R.id.img).performClick();
		root.findViewById(R.id.img_plus).performClick();
		assertEquals("25.80", text(root, R.id.tv_total));

		option(p, 2).performClick();
		((TextView) dialog().findViewById(R.id.et_message)).setText("Well done");
		// img_done confirms the typed request, which then becomes the option row's title.
		dialog().findViewById(R.id.img_done).performClick();
		assertEquals("Well done", text(option(p, 2), R.id.title));
	}

	/** Opens Margherita, picks a crust and Olives, types a request, then taps Add. */
	private void add(Menu m, int crust, String request) throws Exception {
		MenuSubSub p = product(m, 0, 0);
		option(p, 0).performClick();
		// Crust closes on its pick, while Extra toppings needs the img tap to confirm; its row 1
		// is Olives.
		pick(crust);
		option(p, 1).performClick();
		pick(1);
		dialog().findViewById(R.id.img).performClick();
		option(p, 2).performClick();
		((TextView) dialog().findViewById(R.id.et_message)).setText(request);
		dialog().findViewById(R.id.img_done).performClick();
		// Tapping lay_add takes the current choices and count into APP.parent and APP.child.
		p.getWindow().getDecorView().findViewById(R.id.lay_add).performClick();
	}

	@Test
	public void addChecksRequiredThenBasketAndDuplicate() throws Exception {
		Menu m = menu();
		MenuSubSub p = product(m, 0, 0);
		// Adding with no crust chosen shows Selection Needed, turns the Crust row yellow and
		// leaves APP.parent empty.
		p.getWindow().getDecorView().findViewById(R.id.lay_add).performClick();
		assertEquals("Selection Needed", dialogTitle());
		assertEquals(Color.YELLOW, ((ColorDrawable) option(p, 0).getBackground()).getColor());
		assertTrue(APP.parent.isEmpty());

		add(m, 0, "Well done");
		// 8.30 is Small 7.50 plus one topping at 0.80. The details give each option as
		// title#value, with options separated by ##.
		assertEquals("11#1#Small Margherita#8.30#1#0", APP.parent.get(0));
		assertEquals("Crust#Thin##Extra toppings#Olives##Special Request#Well done", APP.child.get(0));
		assertEquals("1", APP.basketBadge.getText().toString());
		assertEquals(View.VISIBLE, APP.basketBadge.getVisibility());
		// After adding, the group's history holds one view and its content shows Menu again.
		assertEquals(1, ParentMenu.group.history.size());
		assertEquals(m.getWindow().getDecorView(), ((ViewGroup) ParentMenu.group.findViewById(android.R.id.content)).getChildAt(0));

		add(m, 1, "");
		// An empty request is left out of the details.
		assertEquals("Crust#Thick##Extra toppings#Olives", APP.child.get(1));
		// A request of a single space counts as the same item as the empty one just added, so it
		// is refused and the badge stays at 2.
		add(m, 1, " ");
		assertEquals("Already in Basket", dialogTitle());
		assertEquals("2", APP.basketBadge.getText().toString());
		assertEquals(2, APP.parent.size());
	}

	@Test
	public void notDiscountableItemGetsFlagZero() throws Exception {
		// Listing Garlic Bread's id 12 under no_discount turns its fifth field to 0, where
		// Margherita's line has 1. With no options chosen, the details read No Details.
		server.settings.put("no_discount", "12");
		MenuSubSub p = product(menu(), 0, 1);
		p.getWindow().getDecorView().findViewById(R.id.lay_add).performClick();
		assertEquals("12#1#Garlic Bread#3.95#0#0", APP.parent.get(0));
		assertEquals("No Details", APP.child.get(0));
	}
}
