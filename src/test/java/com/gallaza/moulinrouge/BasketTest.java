/*
 * Tests the basket tab of Main against the shared StubServer: line listing, totals, editing,
 * sending orders and My Orders. Each test resets the logged-in user and address, opens Main, and
 * waits until the server's settings have arrived. It then fills the basket with `#`-separated line
 * strings through the same static `Main` methods the menu uses, and switches to the basket tab.
 * Order tests drive the app's chain of dialogs through `sendAndWait`. They then check the order
 * the server recorded and the state left in `APP`.
 */
package com.gallaza.moulinrouge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gallaza.moulinrouge.app.AddressSelect;
import com.gallaza.moulinrouge.app.Login;
import com.gallaza.moulinrouge.app.Main;
import com.gallaza.moulinrouge.app.basket.MyOrders;
import com.gallaza.moulinrouge.app.basket.ParentBasket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import tr.brirovex.classes.AddressItem;

@RunWith(RobolectricTestRunner.class)
public class BasketTest extends AppTestBase {

	// lines in the shape MenuSubSub (…#discount#0) and PromotionProduct (…#0#1) add them
	static final String PIZZA = "11#2#Large Margherita#11.70#1#0", PIZZA_X = "Crust#Thin##Extra toppings#Cheese";
	static final String BREAD = "12#1#Garlic Bread#15.00#1#0", DEAL = "101#1#Deal 2 large pizzas and a drink#19.99#0#1";
	/**
	 * The server is static and survives across tests, so this counter makes each user id unique,
	 * such as b6u1 then b6u2, and stops a later test from meeting an earlier test's user.
	 */
	static int users;
	Main main;
	Activity basket;

	@Before
	public void openMain() throws Exception {
		// Clearing `extra_title` matters: otherwise the wait below could pass on a value left from
		// an earlier test, before Menu has loaded anything.
		APP.main_user = null;
		APP.address = null;
		APP.extra_title = "";
		main = Robolectric.buildActivity(Main.class).setup().get();
		waitFor(() -> "Service".equals(APP.extra_title)); // Menu has read the server's settings
	}

	/**
	 * Takes line and details in pairs, so the argument count must be even. Tab 3 is the basket,
	 * whose content is the `tab1` activity of ParentBasket's group.
	 */
	private void open(String... lines) {
		for (int i = 0; i < lines.length; i += 2)
			if (lines[i].endsWith("#1")) Main.addPromotionToBasket(lines[i], lines[i + 1]);
			else Main.addToBasket(lines[i], lines[i + 1]);
		APP.mTabHost.setCurrentTab(3);
		basket = ParentBasket.group.getLocalActivityManager().getActivity("tab1");
		basket.findViewById(R.id.radio1).performClick(); // delivery, amounts shown afresh
	}

	/**
	 * With `known` false the app has a logged-in user that the server has never stored, which is
	 * what the refusal test relies on.
	 */
	private String user(boolean known) {
		String id = "b6u" + (++users);
		if (known) server.users.put(id, new StubServer.User(id, "Ann", "Lee", id + "@example.com", "0700", "pw", "", "Ms"));
		APP.main_user = new USER(id, "Ann", "Lee", id + "@example.com", "0700", "pw", "", "Ms");
		return id;
	}

	private String text(int id) {
		return text(basket.getWindow().getDecorView(), id);
	}

	private View row(int i) {
		ListView list = basket.findViewById(R.id.list);
		return list.getAdapter().getView(i, null, list);
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private static void press(int id) {
		dialog().findViewById(id).performClick();
	}

	/**
	 * Order pages open by URL with no component, so this falls back to the data string; activities
	 * such as Login are matched by class name.
	 */
	private String started() {
		Intent i = shadowOf((Activity) main).getNextStartedActivity();
		return i.getComponent() != null ? i.getComponent().getClassName() : i.getDataString();
	}

	/**
	 * Walks the order dialogs in order: confirm the type, then either choose now (`tv_call`) or
	 * choose later (`tv_cancel`), which sets 18:30 in the time picker. Then it presses the given
	 * payment button. It returns the message dialog's text, or "" when the progress dialog closed
	 * without a message.
	 */
	private String sendAndWait(boolean later, int pay) throws Exception {
		basket.findViewById(R.id.tv_send).performClick();
		press(R.id.tv_call); // order type OK
		if (later) {
			press(R.id.tv_cancel);
			TimePickerDialog picker = (TimePickerDialog) dialog();
			picker.updateTime(18, 30);
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		} else press(R.id.tv_call);
		assertEquals("How would you like to pay?", dialog(R.id.txt_no));
		press(pay);
		// The first `btn_p` is a message dialog; the progress dialog closing means the app moved
		// on without one, as the online-payment case does.
		waitFor(() -> dialog().findViewById(R.id.btn_p) != null || !dialog().isShowing()); // a message, or the progress gone
		return dialog().findViewById(R.id.message) != null ? dialog(R.id.message) : "";
	}

	@Test
	public void basketListsLinesAndKeepsAmountsInStep() {
		// Pizza is 2 × 11.70 = 23.40 and the deal adds 19.99, giving 43.39. Only the pizza is
		// discountable, at 15% of 23.40 = 3.51. With delivery that gives 43.39 − 3.51 + 2.50 =
		// 42.38. The £0.50 service charge is not added. The badge counts lines (2), while
		// `tv_count` counts pieces (3).
		open(PIZZA, PIZZA_X, DEAL, "First pizza#Margherita");
		assertEquals("2 X Large Margherita", text(row(0), R.id.title));
		assertEquals("£23.40", text(row(0), R.id.price));
		assertEquals("1 X Deal 2 large pizzas and a drink", text(row(1), R.id.title));
		assertEquals("2", APP.basketBadge.getText().toString());
		assertEquals("3", text(R.id.tv_count));
		assertEquals("Service", text(R.id.tv_extra_desc));
		assertEquals("£0.50 (online payment only)", text(R.id.tv_extra_price));
		assertEquals("£2.50", text(R.id.tv_delivery));
		assertEquals("-15.0% (£3.51)", text(R.id.tv_discount));
		assertEquals("42.38", text(R.id.tv_total));

		// Collection drops the 2.50 delivery, so 39.88. Switching back to delivery must restore
		// 42.38.
		basket.findViewById(R.id.radio2).performClick();
		assertTrue(basket.findViewById(R.id.radio2).isSelected());
		assertEquals("£0.00", text(R.id.tv_delivery));
		assertEquals("39.88", text(R.id.tv_total));
		basket.findViewById(R.id.radio1).performClick();
		assertEquals("42.38", text(R.id.tv_total));
	}

	@Test
	public void discountTakesTheServersPercentOfDiscountableLinesFromTheLimit() {
		open(BREAD, "No Details", DEAL, "No Details");
		// 34.99 reaches the limit 30, but only the bread (15.00) is discountable: 15% of it
		assertEquals("-15.0% (£2.25)", text(R.id.tv_discount));
		assertEquals("35.24", text(R.id.tv_total));
		// In edit mode `img` removes the row, here the deal. That leaves 15.00, which is below the
		// limit 30, so 15.00 + 2.50 = 17.50.
		basket.findViewById(R.id.tv_edit).performClick();
		row(1).findViewById(R.id.img).performClick();
		assertEquals("-0 % (£0.00)", text(R.id.tv_discount)); // 15.00 is under the limit
		assertEquals("17.50", text(R.id.tv_total));
		// Two breads make 30.00, so the limit is inclusive: 4.50 off, then 30.00 − 4.50 + 2.50 =
		// 28.00.
		row(0).findViewById(R.id.lay_add).performClick(); // exactly 30.00 reaches it
		assertEquals("-15.0% (£4.50)", text(R.id.tv_discount));
		assertEquals("28.00", text(R.id.tv_total));
	}

	@Test
	public void rowDetailsEditCountsRemoveAndClear() {
		open(PIZZA, PIZZA_X, BREAD, "No Details", DEAL, "First pizza#Margherita");
		ListView list = basket.findViewById(R.id.list);
		list.performItemClick(row(0), 0, 0);
		assertEquals("Order Details", dialog(R.id.title));
		// The details string splits pairs at `##` and name from value at `#`.
		assertEquals("Crust:Thin\nExtra toppings:Cheese", dialog(R.id.message));
		list.performItemClick(row(1), 1, 1);
		assertEquals("", dialog(R.id.message));

		assertEquals(View.GONE, row(0).findViewById(R.id.img).getVisibility());
		basket.findViewById(R.id.tv_edit).performClick();
		assertEquals("Cancel", text(R.id.tv_edit));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.img).getVisibility());

		row(1).findViewById(R.id.lay_add).performClick();
		// `+` rewrites the count field of the stored line in `APP.parent`.
		assertEquals("12#2#Garlic Bread#15.00#1#0", APP.parent.get(1));
		row(1).findViewById(R.id.lay_sub).performClick();
		row(1).findViewById(R.id.lay_sub).performClick(); // not below 1
		assertEquals("12#1#Garlic Bread#15.00#1#0", APP.parent.get(1));
		assertFalse(row(2).findViewById(R.id.lay_add).isEnabled()); // promotion lines stay as they are
		assertFalse(row(2).findViewById(R.id.lay_sub).isEnabled());

		// Removing the pizza (two pieces) leaves bread and deal, one piece each, so both counts
		// drop to 2.
		row(0).findViewById(R.id.img).performClick();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("2", APP.basketBadge.getText().toString());
		assertEquals("2", text(R.id.tv_count));

		basket.findViewById(R.id.tv_clear).performClick();
		assertEquals("Clear Basket", dialog(R.id.title));
		press(R.id.btn_n);
		assertEquals(2, APP.parent.size());
		basket.findViewById(R.id.tv_clear).performClick();
		press(R.id.btn_p);
		assertEquals(0, list.getAdapter().getCount());
		// Clearing stores the basket as an empty string rather than removing the key. The total
		// then holds only the 2.50 delivery.
		assertEquals("", APP.myPrefs.getString("basket", null));
		assertEquals(View.GONE, APP.basketBadge.getVisibility());
		assertEquals("2.50", text(R.id.tv_total));
	}

	@Test
	public void sendAndMyOrdersAskForLoginMinimumAndAddress() {
		// 7.00 is chosen so that 7.00 + 2.50 = 9.50 falls under the 10.00 minimum.
		open(BREAD.replace("15.00", "7.00"), "No Details");
		basket.findViewById(R.id.tv_send).performClick();
		assertEquals(Login.class.getName(), started());
		basket.findViewById(R.id.tv_my_orders).performClick();
		assertEquals(Login.class.getName(), started());

		user(true);
		basket.findViewById(R.id.tv_send).performClick(); // 7.00 + 2.50 delivery is under 10
		assertEquals("Minimum Order", dialog(R.id.title));
		assertEquals("The minimum order amount is £ 10.00", dialog(R.id.message));
		basket.findViewById(R.id.radio2).performClick(); // collection has no minimum
		basket.findViewById(R.id.tv_send).performClick();
		assertEquals("Your Order Type is COLLECTION", dialog(R.id.txt_no));
		press(R.id.tv_cancel);

		basket.findViewById(R.id.radio1).performClick();
		// A second bread makes 14.00 + 2.50 = 16.50, which passes the minimum, so the next missing
		// piece is the address.
		row(0).findViewById(R.id.lay_add).performClick(); // 14.00 + 2.50, no address
		basket.findViewById(R.id.tv_send).performClick();
		assertEquals(AddressSelect.class.getName(), started());
		APP.address = new AddressItem("9", "Home", "1 Test Road, London", "1 Test Road", "", "", "London", "", "N1", "");
		basket.findViewById(R.id.tv_send).performClick();
		assertEquals("Your Order Type is DELIVERY", dialog(R.id.txt_no));
	}

	@Test
	public void cashOrderIsStoredAndListedInMyOrders() throws Exception {
		String id = user(true);
		APP.address = new AddressItem("9", "Home", "1 Test Road, London", "1 Test Road", "", "", "London", "", "N1", "");
		open(PIZZA, PIZZA_X, DEAL, "First pizza#Margherita");
		assertEquals("1 Test Road, London", text(R.id.tv_adres));
		// `tv_cancel` in the payment dialog picks cash.
		String message = sendAndWait(false, R.id.tv_cancel);
		StubServer.Order o = server.orders.get(server.orders.size() - 1);
		assertEquals("Thank you! Your order number is " + o.id + ".", message);
		assertEquals(id, o.customerId);
		assertEquals("CASH", o.paymentMethod);
		// Delivery is sent as 0 and collection as 1, as the online test shows.
		assertEquals("0", o.deliveryType);
		assertEquals("42.38", o.amount);
		assertEquals("3", o.qty);
		assertEquals("9", o.addressId);
		assertEquals("", o.deliveryTime);
		// The promotion ids come from the deal line's first field.
		assertEquals("101", o.promotionIds);
		assertTrue(o.printable, o.printable.startsWith("2 X Large Margherita = £11.70<br/>Crust:Thin<br/>Extra toppings:Cheese"));
		assertTrue(o.basketData.contains("<b>Total Payment Amount:</b>£42.38"));
		assertEquals(0, APP.parent.size());
		assertEquals("0", text(R.id.tv_count));

		basket.findViewById(R.id.tv_my_orders).performClick();
		MyOrders orders = (MyOrders) ParentBasket.group.getLocalActivityManager().getActivity("tab2");
		waitFor(() -> orders.adapter != null);
		assertEquals("My Orders", ((TextView) orders.findViewById(R.id.tv_baslik)).getText().toString());
		assertEquals(1, orders.adapter.getCount());
		View r = orders.adapter.getView(0, null, null);
		assertEquals(o.date, text(r, R.id.date));
		assertEquals(o.time, text(r, R.id.time));
		assertTrue(text(r, R.id.items).startsWith("2 X Large Margherita = £11.70\nCrust:Thin"));
		assertEquals("CASH", text(r, R.id.payment));
		assertEquals("Delivery", text(r, R.id.type));
		assertEquals("£42.38", text(r, R.id.price));
		// `top_left` goes back, leaving only the basket in the group's history.
		orders.findViewById(R.id.top_left).performClick();
		assertEquals(1, ParentBasket.group.history.size());

		basket.findViewById(R.id.tv_my_orders).performClick();
		Dialog loading = dialog();
		waitFor(() -> !loading.isShowing());
		// Calls `all_back_new`, then pauses and resumes Main's activities, and checks the history
		// still holds just the basket's own view.
		ParentBasket.group.all_back_new();
		assertEquals(1, ParentBasket.group.history.size());
		main.getLocalActivityManager().dispatchPause(false);
		main.getLocalActivityManager().dispatchResume();
		assertEquals(basket.getWindow().getDecorView(), ParentBasket.group.history.get(0));
	}

	@Test
	public void onlineOrderLaterOpensThePaymentPageAndEmptiesTheBasket() throws Exception {
		String id = user(true);
		open(BREAD, "No Details");
		basket.findViewById(R.id.radio2).performClick();
		// `tv_call` in the payment dialog picks online. The order then opens the payment page
		// instead of showing a message, and the basket is emptied all the same.
		sendAndWait(true, R.id.tv_call);
		StubServer.Order o = server.orders.get(server.orders.size() - 1);
		assertEquals(id, o.customerId);
		assertEquals("ONLINE", o.paymentMethod);
		assertEquals("1", o.deliveryType);
		assertEquals("15.00", o.amount);
		assertTrue(o.deliveryTime, o.deliveryTime.contains(" 18:30:"));
		// The URL carries the order id, 0.5, the user id and the amount 15.0.
		assertEquals(APP.path + "/stripe_php_payment/index.php?param1=" + o.id + "&param4=0.5&param3=" + id + "&param2=15.0&param5=",
				started());
		assertEquals(0, APP.parent.size());
	}

	@Test
	public void refusedOrUnreachableServerShowsAnErrorAndKeepsTheBasket() throws Exception {
		user(false); // a user the server does not know
		open(BREAD, "No Details");
		basket.findViewById(R.id.radio2).performClick();
		int before = server.orders.size();
		assertEquals("Please sign in before ordering.", sendAndWait(false, R.id.tv_cancel));
		assertEquals("Connection Error", dialog(R.id.title));
		assertEquals(1, APP.parent.size());

		user(true);
		String online = APP.online;
		// Port 1 on localhost refuses connections, so the request fails without reaching the
		// server and no order is stored. The `finally` block puts the shared static back for later
		// tests.
		APP.online = "http://localhost:1/online.php";
		try {
			assertEquals("Please try again.", sendAndWait(false, R.id.tv_cancel));
			assertEquals(1, APP.parent.size());
			assertEquals(before, server.orders.size());
			basket.findViewById(R.id.tv_my_orders).performClick();
			waitFor(() -> dialog().findViewById(R.id.btn_p) != null);
			assertEquals("Please try again.", dialog(R.id.message));
		} finally {
			APP.online = online;
		}
	}
}
