/*
 * Robolectric shadows that stand in for framework pieces the tab-based screens need. `Child`
 * answers `getParent` straight from the activity's `mParent` field. The group and tab activity
 * shadows extend it, so they keep that answer. The sandbox check always reports false.
 */
package com.gallaza.moulinrouge;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/** The host's part: lets TabActivity, TabHost and ActivityGroup (and their children's getParent) run their framework code under Robolectric. */
public class HostShadows {

	/**
	 * The class is named by string and marked as outside the SDK, so the shadow binds to it by
	 * name.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class SdkSandbox {
		/**
		 * Answering false means no started intent is ever treated as an SDK-sandbox activity.
		 */
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	/**
	 * Declares no methods, so no TabHost method is replaced.
	 */
	@Implements(TabHost.class)
	public static class Tabs extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpec {
	}

	@Implements(Activity.class)
	public static class Child extends ShadowActivity {
		@RealObject
		Activity self;

		/**
		 * Returns the raw `mParent` field, so a child started inside an ActivityGroup or
		 * TabActivity sees that host as its parent.
		 */
		@Implementation
		protected Activity getParent() {
			return ReflectionHelpers.getField(self, "mParent");
		}
	}

	@Implements(ActivityGroup.class)
	public static class Group extends Child {
	}

	@Implements(TabActivity.class)
	public static class Tab extends Group {
	}
}
