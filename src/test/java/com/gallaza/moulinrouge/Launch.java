/*
 * Starts the app and waits for the menu tab's list to fill. It then prints every visible non-empty
 * text in the window, one per line, depth-first in view order, taking the rows of list-like views
 * from their adapters.
 */
package com.gallaza.moulinrouge;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallaza.moulinrouge.app.Main;
import com.gallaza.moulinrouge.app.menu.ParentMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start command (README): the host's part. Launches the app from SplashScreen against the stand-in server and prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class Launch extends AppTestBase {

	@Test
	public void run() throws Exception {
		Main main = startApp();
		final ListView list = (ListView) ParentMenu.group.getLocalActivityManager().getActivity("tab1").findViewById(R.id.list);
		// Position 0 of this list holds the slider header (MenuTest reads it there), so more than
		// one row means at least one category has arrived.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		StringBuilder screen = new StringBuilder();
		print(main.getWindow().getDecorView(), screen);
		System.out.println(screen);
	}

	private static void print(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			// Rows are built fresh from the adapter, so rows scrolled off screen are printed too.
			// This branch comes before the ViewGroup one because an AdapterView is also a
			// ViewGroup.
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				print(list.getAdapter().getView(i, null, list), out);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
