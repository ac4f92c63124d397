/*
 * Tests the Contact tab of Main against the app's configured server. It covers the address, the
 * weekly hours pager, the map marker, and the call, mail, route and social buttons. `open` builds
 * Main, selects tab 1, and waits either for the address or for an error dialog. The last test
 * points `APP.online` at an unreachable port, then points `APP.path` at a local `HttpServer` whose
 * reply holds no rows. Both statics are restored in `finally` blocks, since they are static and
 * other tests reuse them.
 */
package com.gallaza.moulinrouge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallaza.moulinrouge.app.Contact;
import com.gallaza.moulinrouge.app.Main;
import com.gallaza.moulinrouge.app.Web;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The Contact tab against the stand-in server: address, hours, map, call, mail, route, Web and the error path. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest extends AppTestBase {

	/** Opens Main's Contact tab and waits until the address has loaded (or a dialog has come, when {@code ok} is false). */
	private static Contact open(final boolean ok) throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		APP.mTabHost.setCurrentTab(1);
		final Contact c = (Contact) main.getCurrentActivity();
		waitFor(() -> ok ? text(c, R.id.tv_address).length() > 0 : dialogTitle() != null);
		// Dropping the intents the tab may have started while loading means each test's
		// `getNextStartedActivity` sees only what its own clicks start.
		shadowOf(c).clearNextStartedActivities();
		return c;
	}

	/** The hours row of the given day on the pager's first page: "label|open-close". */
	private static String row(Contact c, int day) {
		// Day 0 is Monday and day 6 is Sunday.
		ListView list = (ListView) ((ViewPager) c.findViewById(R.id.pager)).getChildAt(0).findViewById(R.id.list);
		View r = list.getAdapter().getView(day, null, list);
		return text(r, R.id.textView1) + "|" + text(r, R.id.textView2);
	}

	@Test
	public void showsAddressHoursDeliveryTimesAndMap() throws Exception {
		Contact c = open(true);
		assertEquals("12 High Street, Riverside, London SW1A 1AA, United Kingdom", text(c, R.id.tv_address));
		ViewPager pager = (ViewPager) c.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		ListView hours = (ListView) pager.getChildAt(0).findViewById(R.id.list);
		assertEquals(7, hours.getAdapter().getCount());
		assertEquals("Monday|11:00-22:00", row(c, 0));
		assertEquals("Sunday|12:00-21:30", row(c, 6));
		assertTrue(text(pager.getChildAt(1), R.id.textView1).startsWith("We deliver every day from 11:30"));

		View indicator = c.findViewById(R.id.indicator);
		pager.setCurrentItem(1, false);
		// The indicator has no public getter for its page, so its private `mCurrentPage` is read
		// to check that it follows the pager.
		assertEquals(1, (int) ReflectionHelpers.getField(indicator, "mCurrentPage"));
		pager.setCurrentItem(0, false);
		assertEquals(0, (int) ReflectionHelpers.getField(indicator, "mCurrentPage"));

		GoogleMap map = ((SupportMapFragment) c.getSupportFragmentManager().findFragmentById(R.id.haritafragment1)).getMap();
		assertEquals(1, map.getMarkers().size());
		LatLng at = map.getMarkers().get(0).getPosition();
		assertEquals(51.5072, at.latitude, 1e-9);
		assertEquals(-0.1276, at.longitude, 1e-9);
		assertEquals(51.5072, map.getCamera().target.latitude, 1e-9);
		assertEquals(-0.1276, map.getCamera().target.longitude, 1e-9);
	}

	@Test
	public void hoursFollowTheDayFormat() throws Exception {
		Contact c = open(true);
		// 12-hour days, and a 24-hour day whose closing time passes midnight.
		assertEquals("Wednesday|11:00 AM-10:00 PM", row(c, 2));
		assertEquals("Thursday|11:00 AM-10:30 PM", row(c, 3));
		assertEquals("Friday|11:30-01:00", row(c, 4));
		// A 12-hour day that opens at noon, and one that closes at midnight.
		assertEquals("Saturday|12:00 PM-01:00 AM", row(c, 5));
		// The arguments read as a start time plus hours and minutes open: 18:00 + 6 h 0 min =
		// 24:00, shown as 12:00 AM.
		assertEquals("06:00 PM#12:00 AM", c.formatTime12("18:00", 6, 0));
		// A 12-hour closing time past midnight, and the 24-hour form of the same day.
		assertEquals("08:00 PM#01:30 AM", c.formatTime12("20:00", 5, 30));
		// 20:00 + 5 h 30 min wraps past midnight to 01:30. In 24-hour form, 8:05 + 12 h 15 min
		// gives 20:20, and the start is padded to 08:05.
		assertEquals("20:00#01:30", c.formatTime24("20:00", 5, 30));
		assertEquals("08:05#20:20", c.formatTime24("8:05", 12, 15));
	}

	@Test
	public void callMailAndRoute() throws Exception {
		Contact c = open(true);
		c.findViewById(R.id.top_left).performClick();
		Dialog call = ShadowDialog.getLatestDialog();
		assertTrue(call.isShowing());
		assertEquals("020 7946 0000", ((TextView) call.findViewById(R.id.txt_no)).getText().toString());
		call.findViewById(R.id.tv_call).performClick();
		Intent dial = shadowOf(c).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:020 7946 0000", dial.getData().toString());
		assertFalse(call.isShowing());

		c.findViewById(R.id.top_left).performClick();
		call = ShadowDialog.getLatestDialog();
		call.findViewById(R.id.tv_cancel).performClick();
		assertFalse(call.isShowing());
		// Cancel closes the dialog without dialing.
		assertNull(shadowOf(c).getNextStartedActivity());

		c.findViewById(R.id.top_right).performClick();
		Intent mail = shadowOf(c).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getData().toString());
		assertArrayEquals(new String[] { "info@restaurant.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		c.findViewById(R.id.lay_path).performClick();
		Intent route = shadowOf(c).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, route.getAction());
		// Coordinates go out with six decimals, so only the prefix is fixed.
		assertTrue(route.getDataString(), route.getDataString().startsWith("http://maps.google.com/maps?daddr=51.507200,-0.127600"));
	}

	@Test
	public void socialLinksAndWebsiteOpenWeb() throws Exception {
		Contact c = open(true);
		c.findViewById(R.id.img_inst).performClick();
		Intent inst = shadowOf(c).getNextStartedActivity();
		assertEquals("Instagram", inst.getStringExtra("baslik"));
		assertEquals("https://www.instagram.com/restaurant.example", inst.getStringExtra("link"));
		c.findViewById(R.id.tv_web).performClick();
		// The website link opens Web with the app's name as title.
		assertEquals(c.getString(R.string.app_name), shadowOf(c).getNextStartedActivity().getStringExtra("baslik"));

		c.findViewById(R.id.img_face).performClick();
		// `next` checks that the started intent names Web, then builds that activity from it so
		// its WebView load can be inspected.
		Web web = next(c, Web.class);
		assertEquals("Facebook", text(web, R.id.tv_baslik));
		assertEquals("https://www.facebook.com/restaurant.example", shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl());
		web.findViewById(R.id.top_left).performClick();
		assertTrue(web.isFinishing());
	}

	@Test
	public void unreachableServerShowsTheDialogAndLeavesTheScreenEmpty() throws Exception {
		String online = APP.online;
		APP.online = "http://localhost:1/online.php";
		try {
			// With `ok` false, `open` waits for the error dialog, not for the address.
			Contact c = open(false);
			assertEquals(c.getString(R.string.s_baglanti_hatasi), dialogTitle());
			assertEquals("", text(c, R.id.tv_address));
			assertNull(((ViewPager) c.findViewById(R.id.pager)).getAdapter());
			assertTrue(((SupportMapFragment) c.getSupportFragmentManager().findFragmentById(R.id.haritafragment1)).getMap().getMarkers().isEmpty());
			// call, mail and the social links have nothing to open
			for (int id : new int[] { R.id.top_left, R.id.top_right, R.id.img_face, R.id.img_inst })
				c.findViewById(id).performClick();
			assertNull(shadowOf(c).getNextStartedActivity());
			assertEquals(c.getString(R.string.s_baglanti_hatasi), dialogTitle());
		} finally {
			APP.online = online;
		}

		// a reply that holds no row
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		empty.createContext("/", x -> {
			byte[] b = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rows></rows>".getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		empty.start();
		String path = APP.path;
		APP.path = "http://localhost:" + empty.getAddress().getPort();
		try {
			Contact c = open(false);
			// The screen's private progress dialog `pd` must close first, so the title read next
			// is the error shown after the empty reply.
			waitFor(() -> !((Dialog) ReflectionHelpers.getField(c, "pd")).isShowing());
			assertEquals(c.getString(R.string.s_baglanti_hatasi), dialogTitle());
			assertEquals("", text(c, R.id.tv_address));
		} finally {
			APP.path = path;
			empty.stop(0);
		}
	}
}
