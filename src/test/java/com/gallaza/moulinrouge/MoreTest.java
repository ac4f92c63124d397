/*
 * Exercises screens outside the menu flow: the notifications list and its delete mode, Terms, the
 * music toggle, StartMain's routing to Repair or Main, Register's device id and
 * RiseNumberTextView's count-up. Tests build the server data they need first. signIn stores a
 * fresh user both on the server and in APP and its preferences, and order then sends a basket from
 * the Basket tab, which gives the server an order and a notification for that user. Animations are
 * checked with the choreographer paused and the main looper advanced by idle in 10 ms steps.
 */
package com.gallaza.moulinrouge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.gallaza.moulinrouge.app.Main;
import com.gallaza.moulinrouge.app.Terms;
import com.gallaza.moulinrouge.app.basket.Basket;
import com.gallaza.moulinrouge.app.basket.ParentBasket;
import com.gallaza.moulinrouge.app.menu.Menu;
import com.gallaza.moulinrouge.app.menu.ParentMenu;
import com.google.gson.Gson;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.StubServer;
import tr.brirovex.extras.RiseNumberTextView;

/** Notifications, terms, music, the maintenance page, Register and RiseNumberTextView. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest extends AppTestBase {

	/**
	 * Set by menu so the music test can pause Main and the register test can reach its activity.
	 */
	private ActivityController<Main> main;

	@Before
	public void setUp() {
		// Every media source reports a 500 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// Each test starts with music off and no player held in APP.
		APP.player = null;
		APP.musicOn = false;
	}

	/** A new customer on the server, signed in as Login leaves one. */
	private static String signIn() {
		// The nanoTime suffix gives each call its own id, so users and notifications left by
		// earlier calls never match.
		String id = "more" + System.nanoTime();
		server.users.put(id, new StubServer.User(id, "Ann", "Lee", id + "@example.com", "0770", "pw", "01-01-1990", "Ms"));
		APP.main_user = new USER(id, "Ann", "Lee", id + "@example.com", "0770", "pw", "01-01-1990", "Ms");
		APP.editor.putString("USER", new Gson().toJson(APP.main_user)).commit();
		return id;
	}

	/** Starts Main and returns its Menu once the categories have loaded. */
	private Menu menu() throws Exception {
		main = Robolectric.buildActivity(Main.class).setup();
		final Menu menu = (Menu) ParentMenu.group.getLocalActivityManager().getActivity("tab1");
		waitFor(() -> menu.adapter != null);
		return menu;
	}

	/** Sends two colas for collection, paid in cash, from the Basket tab. */
	private static void order() throws Exception {
		Main.addToBasket("21#2#Cola#1.80#1#0", "No Details");
		// Tab 3 is the Basket tab; its Basket is tab1 of ParentBasket.
		APP.mTabHost.setCurrentTab(3);
		Basket basket = (Basket) ParentBasket.group.getLocalActivityManager().getActivity("tab1");
		basket.findViewById(R.id.radio2).performClick();
		basket.findViewById(R.id.tv_send).performClick();
		// Three dialog buttons are clicked in order, each taken from the dialog showing at that
		// moment.
		for (int id : new int[] { R.id.tv_call, R.id.tv_call, R.id.tv_cancel })
			ShadowDialog.getLatestDialog().findViewById(id).performClick();
		// The wait ends when the sent order has emptied the basket.
		waitFor(() -> APP.parent.isEmpty());
	}

	private static Bildirimler notifications() throws Exception {
		return loaded(Robolectric.buildActivity(Bildirimler.class).setup().get());
	}

	/** A text of the MaterialDialog showing now, or null. */
	private static View row(Activity a, int i) {
		ListView list = (ListView) a.findViewById(R.id.list);
		// Builds row i fresh from the list's adapter rather than reading an attached child.
		return list.getAdapter().getView(i, null, list);
	}

	private static int count(Activity a) {
		return ((ListView) a.findViewById(R.id.list)).getAdapter().getCount();
	}

	@Test
	public void notificationsListEditDeleteAndGoBackThroughStartMain() throws Exception {
		String id = signIn();
		Menu menu = menu();
		order();
		menu.findViewById(R.id.top_right2).performClick();
		menu.findViewById(R.id.lay_notification).performClick();
		// The order placed above gives exactly one notification, whose date starts with the
		// order's date.
		Bildirimler b = loaded(next(menu, Bildirimler.class));
		assertEquals(1, count(b));
		View row = row(b, 0);
		assertEquals("Order received", text(row, R.id.tv_name));
		assertTrue(text(row, R.id.tv_notification).endsWith("has been received."));
		assertEquals(server.orders.get(server.orders.size() - 1).date, text(row, R.id.tv_date).substring(0, 10));
		assertEquals(View.GONE, row.findViewById(R.id.lay_reddet).getVisibility());
		assertEquals(View.GONE, b.findViewById(R.id.empty_list_view).getVisibility());

		// top_right toggles delete mode: each row's lay_reddet shows on odd taps and hides on even
		// ones, and the third tap turns it back on for the delete.
		b.findViewById(R.id.top_right).performClick();
		assertEquals(View.VISIBLE, row(b, 0).findViewById(R.id.lay_reddet).getVisibility());
		b.findViewById(R.id.top_right).performClick();
		assertEquals(View.GONE, row(b, 0).findViewById(R.id.lay_reddet).getVisibility());
		b.findViewById(R.id.top_right).performClick();
		row(b, 0).findViewById(R.id.lay_reddet).performClick();
		// Deleting also removes the notification on the server, and the empty view replaces the
		// list.
		waitFor(() -> count(b) == 0);
		assertTrue(server.notifications.stream().noneMatch(n -> n.userId.equals(id)));
		assertEquals(View.VISIBLE, b.findViewById(R.id.empty_list_view).getVisibility());

		// top_left finishes Bildirimler and opens StartMain, which finishes in turn and opens
		// Main.
		b.findViewById(R.id.top_left).performClick();
		assertTrue(b.isFinishing());
		final StartMain start = next(b, StartMain.class);
		waitFor(() -> start.isFinishing());
		next(start, Main.class);
	}

	@Test
	public void notificationsEmptyRefusedAndUnreachable() throws Exception {
		String id = signIn();
		Bildirimler b = notifications();
		// A user with no notifications sees the empty view and a hidden list.
		assertEquals(0, count(b));
		assertEquals(View.GONE, b.findViewById(R.id.list).getVisibility());
		assertEquals(View.VISIBLE, b.findViewById(R.id.empty_list_view).getVisibility());

		server.notifications.add(new StubServer.Notification("n" + id, id, "Hello", "Text", "01-01-2024 10:00"));
		b = notifications();
		assertEquals(1, count(b));
		// Removing the notification on the server before tapping delete makes the delete fail: the
		// connection-error title shows and the row stays.
		server.notifications.removeIf(n -> n.userId.equals(id));
		row(b, 0).findViewById(R.id.lay_reddet).performClick();
		waitFor(() -> dialog(me.drakeet.materialdialog.R.id.title) != null);
		assertEquals(b.getString(R.string.s_baglanti_hatasi), dialog(me.drakeet.materialdialog.R.id.title));
		assertEquals(1, count(b));

		String path = APP.path;
		// With APP.path on port 1 the list cannot load, so the error dialog shows and no adapter
		// is set; the finally restores the path.
		APP.path = "http://localhost:1";
		try {
			ShadowDialog.getLatestDialog().dismiss();
			b = notifications();
			assertEquals(b.getString(R.string.s_baglanti_hatasi), dialog(me.drakeet.materialdialog.R.id.title));
			assertNull(((ListView) b.findViewById(R.id.list)).getAdapter());
		} finally {
			APP.path = path;
		}
	}

	@Test
	public void termsListAndShowOneAndReportAnUnreachableServer() throws Exception {
		Menu menu = menu();
		menu.findViewById(R.id.top_right).performClick();
		Terms t = loaded(next(menu, Terms.class));
		// There are three terms, numbered from 1 in tv_pos; tapping one opens a dialog with its
		// title and text.
		assertEquals(3, count(t));
		assertEquals("1", text(row(t, 0), R.id.tv_pos));
		assertEquals("Delivery", text(row(t, 0), R.id.tv_title));
		assertEquals("3", text(row(t, 2), R.id.tv_pos));
		ListView list = (ListView) t.findViewById(R.id.list);
		list.performItemClick(row(t, 1), 1, 1);
		assertEquals("Payment", dialog(me.drakeet.materialdialog.R.id.title));
		assertTrue(dialog(me.drakeet.materialdialog.R.id.message).startsWith("Pay in cash on delivery"));

		String online = APP.online;
		APP.online = "http://localhost:1/online.php";
		try {
			ShadowDialog.getLatestDialog().dismiss();
			t = loaded(Robolectric.buildActivity(Terms.class).setup().get());
			assertEquals(t.getString(R.string.s_baglanti_hatasi), dialog(me.drakeet.materialdialog.R.id.title));
			// closed before the answer comes: no dialog on the finished screen
			ShadowDialog.getLatestDialog().dismiss();
			// Only create() runs, so the latest dialog is the one it showed while loading, and the
			// wait needs that dialog to close after finish.
			Terms closed = Robolectric.buildActivity(Terms.class).create().get();
			Dialog pd = ShadowDialog.getLatestDialog();
			closed.finish();
			waitFor(() -> !pd.isShowing());
			assertNull(dialog(me.drakeet.materialdialog.R.id.title));
		} finally {
			APP.online = online;
		}
	}

	/** Lets the clock run in 10 ms steps; with the choreographer paused, animations move with it frame by frame. */
	private static void idle(long ms) {
		for (long t = 0; t < ms; t += 10)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	private static int icon(Menu menu) {
		// Reads the resource id the music icon's drawable was created from, to tell music_on from
		// music_off.
		return shadowOf(((ImageView) menu.findViewById(R.id.img_music)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void musicTurnsOnAndOffIsRememberedAndStopsWhenMainPauses() throws Exception {
		Menu menu = menu();
		assertEquals(R.drawable.music_off, icon(menu));
		// top_left toggles music, and the state is saved as the string true or false under music.
		menu.findViewById(R.id.top_left).performClick();
		assertTrue(APP.musicOn);
		assertTrue(APP.player.isPlaying());
		assertTrue(APP.player.isLooping());
		assertEquals(R.drawable.music_on, icon(menu));
		assertEquals("true", APP.myPrefs.getString("music", null));

		// Pausing Main releases the player and clears musicOn but leaves the saved true, so the
		// next Main starts the music again.
		main.pause();
		assertNull(APP.player);
		assertFalse(APP.musicOn);

		menu = menu();
		assertTrue(APP.player.isPlaying());
		assertEquals(R.drawable.music_on, icon(menu));
		menu.findViewById(R.id.top_left).performClick();
		assertNull(APP.player);
		assertFalse(APP.musicOn);
		assertEquals(R.drawable.music_off, icon(menu));
		assertEquals("false", APP.myPrefs.getString("music", null));
	}

	@Test
	public void startMainOpensRepairForAMessageAndMainWhenOnline() throws Exception {
		// With status ONLINE, StartMain finishes and opens Main.
		final StartMain online = Robolectric.buildActivity(StartMain.class).setup().get();
		waitFor(() -> online.isFinishing());
		next(online, Main.class);
		assertEquals("1.0", StartMain.version);

		// Any other status opens Repair, which shows the first two [#] parts on two lines and not
		// the third.
		server.settings.put("status", "Closed for maintenance[#]Back at 6 pm[#]unused");
		try {
			final StartMain start = Robolectric.buildActivity(StartMain.class).setup().get();
			waitFor(() -> start.isFinishing());
			Repair repair = next(start, Repair.class);
			// Paused only now: a paused choreographer holds the new windows' first traversal until the clock moves.
			ShadowChoreographer.setPaused(true);
			assertEquals("Closed for maintenance\nBack at 6 pm", text(repair.getWindow().getDecorView(), R.id.tv2));
			View logo = repair.findViewById(R.id.logo);
			// The logo scale cycles: below 1 at 700 ms, full size by 2200 ms and below again by
			// 7800 ms.
			idle(700);
			assertTrue(logo.getScaleX() < 1f);
			idle(1500);
			assertEquals(1f, logo.getScaleX(), 1e-3);
			idle(5600);
			assertTrue(logo.getScaleX() < 1f);
			// Closing finishes Repair; the finally puts the status back so other tests reach Main.
			repair.findViewById(R.id.close).performClick();
			assertTrue(repair.isFinishing());
			idle(1500); // the zoom-in under way is the last: the logo then stays at full size
			for (int i = 0; i < 80; i++) {
				idle(100);
				assertEquals(1f, logo.getScaleX(), 1e-3);
			}
		} finally {
			server.settings.put("status", "ONLINE");
		}
	}

	@Test
	public void registerSetsTheDeviceIdThatTheBasketSends() throws Exception {
		// ANDROID_ID is set and APP.android_id cleared, so the value checked later can only have
		// come from Register.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
		APP.android_id = null;
		signIn();
		menu();
		// With a signed-in user, Main opens Register, which finishes straight away.
		Register r = next(main.get(), Register.class);
		assertTrue(r.isFinishing());
		assertEquals("device-42", APP.android_id);
		order();
		// The order sent afterwards carries that device id.
		assertEquals("device-42", server.orders.get(server.orders.size() - 1).deviceId);
	}

	@Test
	public void riseNumberCountsUpOverTheDurationThenCallsTheEndListener() throws Exception {
		// With the choreographer paused, the count-up advances only as idle moves the clock.
		ShadowChoreographer.setPaused(true);
		final AtomicInteger ended = new AtomicInteger();
		RiseNumberTextView v = new RiseNumberTextView(RuntimeEnvironment.getApplication());
		v.setOnEnd(() -> ended.incrementAndGet());
		v.withNumber(250).setDuration(1000).start();
		idle(500);
		int mid = Integer.parseInt(v.getText().toString());
		// Halfway through the 1000 ms run, the text is strictly between 0 and 250 and the end
		// listener has not fired.
		assertTrue(String.valueOf(mid), mid > 0 && mid < 250);
		assertEquals(0, ended.get());
		idle(600);
		assertEquals("250", v.getText().toString());
		assertEquals(1, ended.get());

		// A float target shows two decimals, and the listener fires once for each finished run.
		v.withNumber(12.5f).setDuration(200).start();
		idle(300);
		assertEquals("12.50", v.getText().toString());
		assertEquals(2, ended.get());
	}
}
