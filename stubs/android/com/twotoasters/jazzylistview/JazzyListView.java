// Plain stand-in for the JazzyListView library, which can't be had here: a ListView that only stores its effect.
package com.twotoasters.jazzylistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class JazzyListView extends ListView {

	private int transitionEffect;

	public JazzyListView(Context context) {
		super(context);
	}

	public JazzyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JazzyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Only stored; no animation runs.
	 */
	public void setTransitionEffect(int transitionEffect) {
		this.transitionEffect = transitionEffect;
	}
}
