/*
 * Pages forward on a timer and can slow or speed each page turn. startAutoScroll schedules the
 * runnable next on a Handler; each run advances one page and reposts itself after interval, so
 * paging keeps repeating. The constructors replace ViewPager's private scroller, by reflection,
 * with one that multiplies every scroll duration by factor.
 */
package tr.brirovex.extras;

import java.lang.reflect.Field;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/** A ViewPager that turns to the next page every interval, back to the first after the last. */
public class AutoScrollViewPager extends ViewPager {
	/**
	 * Milliseconds between page turns; it is read on each run, so setInterval applies from the
	 * next repost.
	 */
	private long interval = 5000;
	private double factor = 1;
	private final Handler handler = new Handler();
	private final Runnable next = new Runnable() {
		@Override
		public void run() {
			// A null or empty adapter moves nothing, yet the repost below still runs, so paging
			// begins once pages exist. With 3 pages at page 2, the next page is 0.
			int count = getAdapter() == null ? 0 : getAdapter().getCount();
			if (count > 0)
				setCurrentItem(getCurrentItem() + 1 < count ? getCurrentItem() + 1 : 0);
			handler.postDelayed(this, interval);
		}
	};

	public AutoScrollViewPager(Context context) {
		super(context);
		setScroller();
	}

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScroller();
	}

	private void setScroller() {
		try {
			Field f = ViewPager.class.getDeclaredField("mScroller");
			f.setAccessible(true);
			f.set(this, new Scroller(getContext(), new DecelerateInterpolator()) {
				@Override
				public void startScroll(int x, int y, int dx, int dy, int duration) {
					// With factor 2, a 250 ms scroll lasts 500 ms; if the field lookup fails,
					// ViewPager keeps its own scroller.
					super.startScroll(x, y, dx, dy, (int) (duration * factor));
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void startAutoScroll(int delayMs) {
		handler.removeCallbacks(next);
		handler.postDelayed(next, delayMs);
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public void setScrollDurationFactor(double factor) {
		this.factor = factor;
	}
}
