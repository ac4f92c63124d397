package com.gallaza.moulinrouge;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gallaza.moulinrouge.app.Main;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

/** Shared test set-up: the stand-in server on the port the app's settings name, sounds, and waiting for async work. */
public abstract class AppTestBase {

	protected static StubServer server;

	@Before
	public void startServer() throws Exception {
		// Robolectric may load this class afresh for another SDK config, so a null field does not
		// mean no server is running; the system properties are shared across those loaders and
		// hold the live one.
		if (server == null) {
			Object old = System.getProperties().get("stub.server");
			// The old server's class may come from another class loader, so a cast could fail and
			// stop is called through reflection. Stopping it frees port 18089 before the new
			// server binds.
			if (old != null) old.getClass().getMethod("stop").invoke(old);
			StubServer started = new StubServer(Paths.get("stubs/server/seed.txt"));
			started.start(18089);
			System.getProperties().put("stub.server", server = started);
		}
		// Each sound needs media info registered under its resource URI, or the shadow player
		// rejects the data source. The info gives a 500 ms duration and no preparation delay.
		for (int raw : new int[] { R.raw.pop, R.raw.right }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
					+ RuntimeEnvironment.getApplication().getPackageName() + "/" + raw), new ShadowMediaPlayer.MediaInfo(500, 0));
		}
	}

	/** Runs the main looper until the condition holds, for at most 10 s. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idles before each check so work posted from background threads runs first; the sleep
			// gives those threads real time to finish.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The text of the given view in the dialog on screen, or null when none is showing. */
	protected static String dialog(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		View v = d == null || !d.isShowing() ? null : d.findViewById(id);
		return v instanceof TextView ? ((TextView) v).getText().toString() : null;
	}

	protected static String dialogTitle() {
		return dialog(me.drakeet.materialdialog.R.id.title);
	}

	/** Waits until the activity's list has loaded or a dialog shows; returns the activity. */
	protected static <T extends Activity> T loaded(final T a) throws Exception {
		// A dialog also ends the wait, so error paths return at once instead of failing on the 10
		// s timeout.
		waitFor(() -> ((ListView) a.findViewById(R.id.list)).getAdapter() != null || dialogTitle() != null);
		return a;
	}

	/** Starts the activity that the given one started last, as the system would. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The failure message is the class that was actually started.
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Launches the app as a user does: SplashScreen, after 1.5 s StartMain, then Main. */
	protected static Main startApp() throws Exception {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// Moves the scheduler clock forward so the splash screen's delayed start fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		final StartMain start = next(splash, StartMain.class);
		waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
		return next(start, Main.class);
	}
}
