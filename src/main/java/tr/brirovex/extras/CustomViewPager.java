/*
 * Adds nothing to ViewPager; both constructors forward to the parent, the AttributeSet one being
 * what XML inflation calls.
 */
package tr.brirovex.extras;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** A plain ViewPager the contact layout names. */
public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
