/*
 * Behaves exactly as TextView: each of the three constructors only forwards its arguments, so XML
 * attributes and styles apply unchanged.
 */
package tr.brirovex.extras;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A plain TextView the layouts name. */
public class MyTextView extends TextView {

	public MyTextView(Context context) {
		super(context);
	}

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
