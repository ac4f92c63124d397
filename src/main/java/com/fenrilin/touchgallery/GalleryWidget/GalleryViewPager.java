/*
 * A ViewPager subclass that adds only the two standard constructors, so it can be created in code
 * or inflated from layout XML.
 */
package com.fenrilin.touchgallery.GalleryWidget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** The full-screen photo pager. */
public class GalleryViewPager extends ViewPager {

	public GalleryViewPager(Context context) {
		super(context);
	}

	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
