/*
 * Full-screen pager over the photo URLs passed in the photo extra, joined by [#]. setMain builds
 * the pager with a URL adapter, and the previous and next buttons move it by changing selection.
 * The page listener writes the new position back to selection, updates the "n / total" label and
 * calls nav to enable or dim the arrows.
 */
package com.gallaza.moulinrouge;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenrilin.touchgallery.GalleryWidget.GalleryViewPager;
import com.fenrilin.touchgallery.GalleryWidget.UrlPagerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tr.brirovex.extras.MyTextView;

public class GaleriAll extends Activity {

	GalleryViewPager mViewPager;
	Bitmap bitmap;
	protected Uri bmpUri;
	private String[] photo;
	MyTextView tv_page, tv_title;
	public static RelativeLayout layout_info;
	LinearLayout top_right, prew, next;
	/**
	 * Index of the page on screen, shared by the arrow handlers and the page listener so both ways
	 * of paging stay in step.
	 */
	int selection = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		String deger = extras.getString("photo");
		// For example, "a.jpg[#]b.jpg[#]c.jpg" gives three pages and the label "1 / 3".
		photo = deger.split("\\[#\\]");
		setMain();

	}

	private void setMain() {

		setContentView(R.layout.a_galery_all);
		tv_page = (MyTextView) findViewById(R.id.tv_page);
		tv_title = (MyTextView) findViewById(R.id.tv_title);
		layout_info = (RelativeLayout) findViewById(R.id.layout_info);

		top_right = (LinearLayout) findViewById(R.id.top_right);
		top_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		prew = (LinearLayout) findViewById(R.id.prew);
		prew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pre-decrement updates selection before paging. At index 0, nav has disabled this
				// button, so it takes no clicks there.
				mViewPager.setCurrentItem(--selection);
			}
		});
		next = (LinearLayout) findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(++selection);
			}
		});
		selection = 0;

		List<String> items = new ArrayList<String>();
		Collections.addAll(items, photo);
		UrlPagerAdapter pagerAdapter = new UrlPagerAdapter(GaleriAll.this,
				items);

		mViewPager = (GalleryViewPager) findViewById(R.id.viewer);
		// Keeps up to three pages on each side of the current one alive.
		mViewPager.setOffscreenPageLimit(3);
		mViewPager.setAdapter(pagerAdapter);
		mViewPager.setCurrentItem(selection);
		nav(selection);
		tv_page.setText(String.valueOf(selection + 1) + " / " + photo.length);
		mViewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						// keep the arrow buttons in step with swipes
						selection = position;
						nav(position);
						tv_page.setText(String.valueOf(position + 1) + " / "
								+ photo.length);
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		selection = 0;
	}

	protected void nav(int pos) {

		// At index 0 prev is dimmed, and next is enabled only when there is more than one photo;
		// this covers the single-photo case, where 0 is also the last index. The last index dims
		// next, and every other page enables both.
		if (pos == 0) {
			prew.setEnabled(false);
			prew.setAlpha(0.5f);
			next.setEnabled(photo.length > 1);
			next.setAlpha(photo.length > 1 ? 1 : 0.5f);
		} else if (pos == photo.length - 1) {
			next.setEnabled(false);
			next.setAlpha(0.5f);
			prew.setEnabled(true);
			prew.setAlpha(1);
		} else {
			prew.setEnabled(true);
			prew.setAlpha(1);
			next.setEnabled(true);
			next.setAlpha(1);
		}
	}
}
