/*
 * Each constructor just forwards to TextView, so the view measures and draws exactly like a
 * TextView while layouts can still refer to it by its own class name.
 */
package tr.brirovex.extras;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A plain TextView the layouts name. */
public class TopTextView extends TextView {

	public TopTextView(Context context) {
		super(context);
	}

	public TopTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TopTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
