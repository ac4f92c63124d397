/*
 * Runs the app under Robolectric through startApp, then checks the main screen: four tabs with
 * "Menu" selected, a Menu activity with a tv_user view in the first tab, and the basket badge
 * hidden.
 */
package com.gallaza.moulinrouge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.gallaza.moulinrouge.app.menu.Menu;
import com.gallaza.moulinrouge.app.menu.ParentMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

	@Test
	public void splashOpensMainWithFourTabs() throws Exception {
		startApp();

		assertEquals(4, APP.mTabHost.getTabWidget().getTabCount());
		assertEquals("Menu", APP.mTabHost.getCurrentTabTag());
		// The activity is looked up by the id "tab1" in the group's LocalActivityManager, a
		// different key from the "Menu" tab tag checked above.
		Activity menu = ParentMenu.group.getLocalActivityManager().getActivity("tab1");
		assertTrue(menu instanceof Menu);
		assertNotNull(menu.findViewById(R.id.tv_user));
		assertEquals(View.GONE, APP.basketBadge.getVisibility());
	}
}
