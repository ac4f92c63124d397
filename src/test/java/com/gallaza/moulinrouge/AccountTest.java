/*
 * Drives the sign-in screens through Robolectric against the StubServer held in server: logging
 * in, creating an account, recovering and changing a password, editing the profile, logging out,
 * and restoring a session from preferences. Each test starts signed out with cleared preferences.
 * It builds activities directly or follows the one a click opened, then checks results through
 * MaterialDialog title and message pairs, APP's static fields, the USER, ADDRESS and CHARGE
 * preferences and the stub server's user records.
 */
package com.gallaza.moulinrouge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.gallaza.moulinrouge.app.*;
import com.gallaza.moulinrouge.app.basket.ParentBasket;
import com.gallaza.moulinrouge.app.menu.Menu;
import com.gallaza.moulinrouge.app.menu.ParentMenu;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import tr.brirovex.classes.AddressItem;
import tr.brirovex.extras.GPSTracker;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {
	/**
	 * Tests pause and resume this controller before they check text that the tabs show again on
	 * resume.
	 */
	private ActivityController<Main> main;

	@Before
	public void guest() {
		APP.main_user = null;
		APP.address = null;
		APP.android_id = null;
		APP.editor.clear().commit();
	}

	private Menu menu() throws Exception {
		// Builds Main all the way through, then takes the activity that ParentMenu's group hosts
		// as tab1, and waits until its part6 field is set before using the screen.
		main = Robolectric.buildActivity(Main.class).setup();
		final Menu m = (Menu) ParentMenu.group.getLocalActivityManager().getActivity("tab1");
		waitFor(() -> m.part6 != null);
		return m;
	}

	/** A new user on the server, signed in as Login would leave it. */
	private USER signIn() {
		String id;
		// A "9" followed by the last five digits of the clock, drawn again until the stub server
		// has no such user; a nanoTime ending in 04217 gives "94217".
		do id = "9" + System.nanoTime() % 100000; while (server.users.containsKey(id));
		server.users.put(id, new StubServer.User(id, "Ann", "Lee", "ann" + id + "@example.com", "0123", "pw" + id, "02-02-1992", "Ms"));
		// The same fields go to the server and to APP.main_user, so the app sees a signed-in user
		// without going through Login, and server calls for that id succeed.
		APP.main_user = new USER(id, "Ann", "Lee", "ann" + id + "@example.com", "0123", "pw" + id, "02-02-1992", "Ms");
		return APP.main_user;
	}

	private static String s(int id) {
		// Resolves a string resource through the Robolectric application, so expected texts match
		// whatever the app itself loads.
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String dlg(int title, Object msg) {
		// Builds the "title: message" text that dialog returns; an Integer message is resolved as
		// a string resource and anything else, such as a server reply, is used as given.
		return s(title) + ": " + (msg instanceof Integer ? s((Integer) msg) : msg);
	}

	private static void type(Activity a, int id, String t) {
		((TextView) a.findViewById(id)).setText(t);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Waits for a MaterialDialog, reads "title: message", and closes it (through its button when asked). */
	private static String dialog(boolean press) throws Exception {
		// A one-element array, because a lambda cannot assign a local variable.
		Dialog[] found = new Dialog[1];
		waitFor(() -> {
			// Closed dialogs fail isShowing, so one already read is not read again; dialogs
			// without a MaterialDialog message view are ignored, and if several match, the last
			// one listed is used.
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && d.findViewById(me.drakeet.materialdialog.R.id.message) != null) found[0] = d;
			return found[0] != null;
		});
		Dialog d = found[0];
		String s = ((TextView) d.findViewById(me.drakeet.materialdialog.R.id.title)).getText() + ": "
				+ ((TextView) d.findViewById(me.drakeet.materialdialog.R.id.message)).getText();
		// Pressing btn_p runs the dialog's positive action, which some screens follow by
		// finishing; otherwise the dialog is just dismissed so the next call waits for a new one.
		if (press) d.findViewById(me.drakeet.materialdialog.R.id.btn_p).performClick();
		else d.dismiss();
		return s;
	}

	private static Login login(String mail, String pass) throws Exception {
		// Builds a new Login each time, types both fields and submits; callers then wait for it to
		// finish or read the dialog it shows.
		Login l = Robolectric.buildActivity(Login.class).setup().get();
		type(l, R.id.et_user, mail);
		type(l, R.id.et_pass, pass);
		click(l, R.id.tv_login);
		return l;
	}

	@Test
	public void logInStoresTheUserShownOnMenuAndBasket() throws Exception {
		Menu m = menu();
		// With no user signed in, top_right2 on the menu leads to Login.
		click(m, R.id.top_right2);
		Login l = next(m, Login.class);
		type(l, R.id.et_user, "john@example.com");
		type(l, R.id.et_pass, "secret1");
		click(l, R.id.tv_login);
		waitFor(l::isFinishing);
		// "1" is the id the stub server already holds for these credentials.
		assertEquals("1", APP.main_user.id);
		assertTrue(APP.myPrefs.getString("USER", "").contains("john@example.com"));
		// Pausing and resuming Main lets the menu show the new user in its user label.
		main.pause().resume();
		assertEquals("john@example.com", text(m, R.id.tv_user));
		// Tab index 3 holds the basket, whose tab1 activity must show the same user.
		APP.mTabHost.setCurrentTab(3);
		assertEquals("john@example.com", text(ParentBasket.group.getLocalActivityManager().getActivity("tab1"), R.id.tv_user));
		// A new Login must come up filled with the credentials stored by the last successful
		// sign-in.
		Login again = Robolectric.buildActivity(Login.class).setup().get();
		assertEquals("john@example.com", text(again, R.id.et_user));
		assertEquals("secret1", text(again, R.id.et_pass));
	}

	@Test
	public void loginChecksFormEnterEyeAndConnection() throws Exception {
		// Empty mail, empty password and a malformed mail each produce a form error; a wrong
		// password produces the server's own text.
		login("", "x");
		assertEquals(dlg(R.string.s_form_hatasi, R.string.s_eposta_gir), dialog(false));
		login("john@example.com", "");
		assertEquals(dlg(R.string.s_form_hatasi, R.string.s_sifre_gir), dialog(false));
		login("john@", "x");
		assertEquals(dlg(R.string.s_form_hatasi, R.string.s_gecerli_mail), dialog(false));
		login("john@example.com", "bad");
		assertEquals(dlg(R.string.s_islem_basarisiz, "The e-mail address or password is wrong."), dialog(false));
		// A refused login must leave no user signed in.
		assertNull(APP.main_user);
		// APP.online is pointed at a port where nothing listens, to force a connection error;
		// finally restores it so the later steps and tests reach the stub server again.
		String online = APP.online;
		try {
			APP.online = "http://localhost:1/online.php";
			login("john@example.com", "secret1");
			assertEquals(dlg(R.string.s_baglanti_hatasi, R.string.s_tekrar_deneyiniz), dialog(false));
		} finally {
			APP.online = online;
		}
		// The empty mail brings up a form error, which is closed so the screen is free for the eye
		// and Enter checks.
		Login l = login("", "secret1");
		dialog(false);
		TextView pass = (TextView) l.findViewById(R.id.et_pass);
		// img_show toggles the password between plain text (HideReturnsTransformationMethod) and
		// masked text (PasswordTransformationMethod).
		click(l, R.id.img_show);
		assertTrue(pass.getTransformationMethod() instanceof HideReturnsTransformationMethod);
		click(l, R.id.img_show);
		assertTrue(pass.getTransformationMethod() instanceof PasswordTransformationMethod);
		type(l, R.id.et_user, "john@example.com");
		// Enter in the password field is consumed and submits the form, as the finished login that
		// follows shows.
		assertTrue(pass.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
		waitFor(l::isFinishing);
		assertEquals("john@example.com", APP.main_user.email);
	}

	private static NewAccount newAccount(Login l) {
		// next returns the NewAccount activity that the tv_new click started.
		click(l, R.id.tv_new);
		return next(l, NewAccount.class);
	}

	private static void fill(NewAccount a, String mail) {
		// Fills every field with a valid value except the mail, so each test changes only the
		// field it checks.
		type(a, R.id.et_name, "Tom");
		type(a, R.id.et_surname, "Hill");
		type(a, R.id.et_mail, mail);
		type(a, R.id.et_pass, "tompw");
		type(a, R.id.et_tel, "0777");
		type(a, R.id.tv_title, "Mr");
		type(a, R.id.tv_birth, "03-04-1985");
	}

	@Test
	public void newAccountIsStoredSignedInAndCanLogInAgain() throws Exception {
		Login l = Robolectric.buildActivity(Login.class).setup().get();
		NewAccount a = newAccount(l);
		// The mail is left empty here; a unique one is typed after the title popup has been
		// checked.
		fill(a, "");
		click(a, R.id.tv_add);
		// The title list is a private ListPopupWindow, so it is read by reflection to reach its
		// rows.
		java.lang.reflect.Field f = NewAccount.class.getDeclaredField("popup");
		f.setAccessible(true);
		ListPopupWindow popup = (ListPopupWindow) f.get(a);
		// Five title choices are offered.
		assertEquals(5, popup.getListView().getAdapter().getCount());
		// Rows exist only after the popup has laid them out, so the test waits for more than two
		// before clicking position 2.
		waitFor(() -> popup.getListView().getChildCount() > 2);
		popup.performItemClick(2);
		// Position 2 of the list is the title expected here.
		assertEquals("Miss", text(a, R.id.tv_title));
		// nanoTime makes the mail unique, so it cannot clash with one the stub server already
		// holds.
		String mail = "tom" + System.nanoTime() + "@example.com";
		type(a, R.id.et_mail, mail);
		click(a, R.id.tv_login);
		waitFor(a::isFinishing);
		// The result is read here so it can be handed back to Login below.
		Intent result = shadowOf(a).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(mail, APP.main_user.email);
		// The stored USER preference must not contain the typed password.
		assertFalse(APP.myPrefs.getString("USER", "").contains("tompw"));
		StubServer.User u = server.users.get(APP.main_user.id);
		// The server record must hold the chosen title and the typed password.
		assertEquals(mail + " Miss tompw", u.email + " " + u.title + " " + u.pass);
		// Delivering the OK result to Login makes it show a congratulation; pressing its button
		// finishes Login.
		shadowOf(l).receiveResult(new Intent(l, NewAccount.class), Activity.RESULT_OK, result);
		assertEquals(dlg(R.string.s_tebrik, "Your account has been created."), dialog(true));
		assertTrue(l.isFinishing());
		// Clearing the user shows that the new credentials work in a fresh login and map to the
		// same server id.
		APP.main_user = null;
		waitFor(login(mail, "tompw")::isFinishing);
		assertEquals(u.id, APP.main_user.id);
	}

	@Test
	public void newAccountChecksFieldsMailTakenAndPastBirthDate() throws Exception {
		NewAccount a = newAccount(Robolectric.buildActivity(Login.class).setup().get());
		fill(a, "tim@example.com");
		// Two clicks on the eye put the field back to a password input type.
		click(a, R.id.img_show);
		click(a, R.id.img_show);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, ((TextView) a.findViewById(R.id.et_pass)).getInputType());
		// With the title emptied, the general fill-in error shows, because every field is
		// required.
		type(a, R.id.tv_title, "");
		click(a, R.id.tv_login);
		assertEquals(dlg(R.string.s_form_hatasi, R.string.s_doldur), dialog(false));
		fill(a, "tim@");
		click(a, R.id.tv_login);
		assertEquals(dlg(R.string.s_form_hatasi, R.string.s_gecerli_mail), dialog(false));
		// A mail the stub server already holds is refused with the server's message.
		fill(a, "john@example.com");
		click(a, R.id.tv_login);
		assertEquals(dlg(R.string.s_islem_basarisiz, "This e-mail address is already registered."), dialog(false));
		// The birth field is cleared, then clicked to open the date dialog with datePicker1 and
		// tv_send.
		type(a, R.id.tv_birth, "");
		click(a, R.id.tv_birth);
		Dialog d = ShadowDialog.getLatestDialog();
		DatePicker p = (DatePicker) d.findViewById(R.id.datePicker1);
		Calendar c = Calendar.getInstance();
		// Today's date is refused: the dialog stays open and the birth field stays empty.
		p.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		d.findViewById(R.id.tv_send).performClick();
		assertTrue(d.isShowing());
		assertEquals("", text(a, R.id.tv_birth));
		// DatePicker months count from zero, so month 4 is May and appears as 05 in the
		// day-month-year text.
		p.updateDate(1990, 4, 15);
		d.findViewById(R.id.tv_send).performClick();
		assertFalse(d.isShowing());
		assertEquals("15-05-1990", text(a, R.id.tv_birth));
	}

	@Test
	public void passwordRecoveryAnswersKnownAndUnknownMail() throws Exception {
		Login l = Robolectric.buildActivity(Login.class).setup().get();
		click(l, R.id.lay_forget);
		PasswordRecovery r = next(l, PasswordRecovery.class);
		// Each case holds the mail to type and the expected dialog; k[0] also serves as the
		// assertion message, so a failure names its case.
		String[][] cases = { { "", dlg(R.string.s_form_hatasi, R.string.s_eposta_gir) },
				{ "john@", dlg(R.string.s_form_hatasi, R.string.s_gecerli_mail) },
				{ "nobody@example.com", dlg(R.string.s_islem_basarisiz, "No account uses this e-mail address.") },
				{ "john@example.com", dlg(R.string.s_islem_basarili, "Your password has been sent to your e-mail address.") } };
		for (String[] k : cases) {
			type(r, R.id.et_user, k[0]);
			click(r, R.id.tv_login);
			assertEquals(k[0], k[1], dialog(false));
		}
	}

	private ProfileSettings profile(Menu m) {
		// top_right2, then lay_profile, starts ProfileSettings for the signed-in user.
		click(m, R.id.top_right2);
		click(m, R.id.lay_profile);
		return next(m, ProfileSettings.class);
	}

	@Test
	public void profileUnlocksSavesAndLaterLoginReturnsIt() throws Exception {
		USER u = signIn();
		ProfileSettings p = profile(menu());
		View name = p.findViewById(R.id.et_name);
		// The fields start filled from the signed-in user.
		assertEquals("Ann Ms 02-02-1992", text(p, R.id.et_name) + " " + text(p, R.id.tv_title) + " " + text(p, R.id.tv_birth));
		// The form starts locked: fields cannot take focus and the save button tv_login is hidden.
		assertFalse(name.isFocusable());
		assertEquals(View.GONE, p.findViewById(R.id.tv_login).getVisibility());
		// tv_edit toggles between locked and editable; editing shows tv_login and tv_add, and
		// locking hides them again.
		click(p, R.id.tv_edit);
		assertTrue(name.isFocusable());
		assertEquals(View.VISIBLE, p.findViewById(R.id.tv_login).getVisibility());
		assertEquals(View.VISIBLE, p.findViewById(R.id.tv_add).getVisibility());
		click(p, R.id.tv_edit);
		assertFalse(name.isFocusable());
		assertEquals(View.GONE, p.findViewById(R.id.tv_add).getVisibility());
		click(p, R.id.tv_edit);
		// A name made only of a space counts as empty.
		type(p, R.id.et_name, " ");
		click(p, R.id.tv_login);
		assertEquals(dlg(R.string.s_form_hatasi, R.string.s_doldur), dialog(false));
		type(p, R.id.et_name, "Anna");
		type(p, R.id.et_tel, "0999");
		click(p, R.id.tv_login);
		// After a success, pressing the dialog's button finishes ProfileSettings.
		assertEquals(dlg(R.string.s_islem_basarili, "Your profile has been updated."), dialog(true));
		assertTrue(p.isFinishing());
		assertTrue(APP.myPrefs.getString("USER", "").contains("Anna"));
		// A fresh login reads the user back from the server, which proves the update was stored
		// there and not only on the device.
		APP.main_user = null;
		waitFor(login(u.email, u.pass)::isFinishing);
		assertEquals("Anna 0999", APP.main_user.name + " " + APP.main_user.phone);
	}

	@Test
	public void passwordChangeChecksOldAndReplacesIt() throws Exception {
		USER u = signIn();
		ProfileSettings p = profile(menu());
		click(p, R.id.tv_change);
		PasswordChange c = next(p, PasswordChange.class);
		// The cases run in order, and only the last one has the right old password with a
		// non-empty new one, so the password changes once, at the end.
		String[][] cases = { { "", "new1", dlg(R.string.s_form_hatasi, R.string.s_sifre_gir) },
				{ u.pass, "", dlg(R.string.s_form_hatasi, R.string.s_sifre_gir) },
				{ "wrong", "new1", dlg(R.string.s_islem_basarisiz, "Your current password is wrong.") },
				{ u.pass, "new1", dlg(R.string.s_islem_basarili, "Your password has been changed.") } };
		// u is the object APP.main_user held at sign-in, so its pass may follow the change; the
		// old password is kept here first.
		String old = u.pass;
		for (String[] k : cases) {
			type(c, R.id.et_old, k[0]);
			type(c, R.id.et_new, k[1]);
			click(c, R.id.tv_login);
			assertEquals(k[2], dialog(false));
		}
		assertEquals("new1", server.users.get(u.id).pass);
		assertEquals("new1", APP.main_user.pass);
		// The new password is held in memory but is never written to the USER preference.
		assertFalse(APP.myPrefs.getString("USER", "").contains("new1"));
		// The old password is refused once it has been replaced.
		login(u.email, old);
		assertEquals(dlg(R.string.s_islem_basarisiz, "The e-mail address or password is wrong."), dialog(false));
	}

	@Test
	public void logOutResetsUserAddressAndCharge() throws Exception {
		signIn();
		// An address and a charge of 9 are set both in memory and in preferences, so the reset can
		// be seen in each place.
		APP.address = new AddressItem("1", "Home", "12 Baker Street", "", "", "", "", "", "", "");
		APP.delivery_charge_amount = 9;
		APP.editor.putString("ADDRESS", new Gson().toJson(APP.address)).putString("CHARGE", "9.00").commit();
		Menu m = menu();
		click(m, R.id.top_right2);
		// Idles the main looper for 600 ms so that whatever top_right2 started has run and
		// lay_setting is visible.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
		assertEquals(View.VISIBLE, m.findViewById(R.id.lay_setting).getVisibility());
		click(m, R.id.lay_exit);
		assertEquals(dlg(R.string.s_cikis, R.string.s_cikis_aciklama2), dialog(false));
		assertNull(APP.main_user);
		assertNull(APP.address);
		// The charge falls back to 2.5 and is stored with two decimals as "2.50".
		assertEquals(2.5, APP.delivery_charge_amount, 0);
		// The menu label switches to the guest text.
		assertEquals(s(R.string.s_misafir), text(m, R.id.tv_user));
		assertFalse(APP.myPrefs.contains("USER") || APP.myPrefs.contains("ADDRESS"));
		assertEquals("2.50", APP.myPrefs.getString("CHARGE", null));

		// With the server unreachable, Main still starts and shows a connection error, and exit
		// still works and keeps the stored charge.
		String online = APP.online;
		APP.online = "http://localhost:1/online.php";
		try {
			main = Robolectric.buildActivity(Main.class).setup();
			Menu failed = (Menu) ParentMenu.group.getLocalActivityManager().getActivity("tab1");
			assertEquals(dlg(R.string.s_baglanti_hatasi, R.string.s_tekrar_deneyiniz), dialog(false));
			click(failed, R.id.lay_exit);
			assertEquals(dlg(R.string.s_cikis, R.string.s_cikis_aciklama2), dialog(false));
			assertEquals("2.50", APP.myPrefs.getString("CHARGE", null));
		} finally {
			APP.online = online;
		}
	}

	/** A geocoder that finds no address for a position, as some devices answer. */
	@Implements(Geocoder.class)
	public static class NoAddressGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return null;
		}
	}

	@Test
	@Config(shadows = NoAddressGeocoder.class)
	public void loginAndNewAccountWorkWhenTheGeocoderFindsNoAddress() throws Exception {
		// Granting fine location and simulating a GPS position lets GPSTracker find one, so code
		// that looks up an address for it gets the null answer.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location at = new Location(LocationManager.GPS_PROVIDER);
		at.setLatitude(51.5);
		at.setLongitude(-0.12);
		at.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at);
		// Confirms the position is visible, so the rest of the test really runs with one.
		assertTrue(new GPSTracker(RuntimeEnvironment.getApplication()).canGetLocation());
		// NewAccount must set up without failing, and a login must still finish.
		Robolectric.buildActivity(NewAccount.class).setup();
		waitFor(login("john@example.com", "secret1")::isFinishing);
		assertEquals("1", APP.main_user.id);
	}

	@Test
	public void sessionOutlivesTheProcess() throws Exception {
		waitFor(login("john@example.com", "secret1")::isFinishing);
		// After a real login, ADDRESS and CHARGE are written as an earlier run would have left
		// them.
		APP.editor.putString("ADDRESS", new Gson().toJson(new AddressItem("1", "Home", "12 Baker Street", "", "", "", "", "", "", ""))).putString("CHARGE", "3.75").commit();
		// The in-memory state is wiped, then the application's onCreate runs again as on a new
		// process start and must reload all three from preferences.
		APP.main_user = null;
		APP.address = null;
		APP.delivery_charge_amount = 0;
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals("john@example.com", APP.main_user.email);
		assertEquals("12 Baker Street", APP.address.getComplete());
		assertEquals(3.75, APP.delivery_charge_amount, 0);
		// A menu built afterwards shows the restored user.
		assertEquals("john@example.com", text(menu(), R.id.tv_user));
	}
}
