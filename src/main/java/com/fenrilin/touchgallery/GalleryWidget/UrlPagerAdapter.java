/*
 * Supplies a ViewPager with one freshly created UrlTouchImageView2 per list entry. The view is
 * added to the container when a page is needed and removed when the pager drops it. The page view
 * itself is the key object, so isViewFromObject is a plain identity check.
 */
package com.fenrilin.touchgallery.GalleryWidget;

import java.util.List;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/** One UrlTouchImageView2 page per image URL. */
public class UrlPagerAdapter extends PagerAdapter {
	private final Context context;
	private final List<String> urls;

	public UrlPagerAdapter(Context context, List<String> urls) {
		this.context = context;
		this.urls = urls;
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		UrlTouchImageView2 view = new UrlTouchImageView2(context);
		view.setUrl(urls.get(position));
		container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
