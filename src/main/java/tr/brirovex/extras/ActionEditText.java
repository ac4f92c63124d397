/*
 * Adds no behaviour of its own: the three constructors only pass their arguments to EditText, so
 * it inflates from XML and acts exactly like EditText.
 */
package tr.brirovex.extras;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** A plain EditText the layouts name. */
public class ActionEditText extends EditText {

	public ActionEditText(Context context) {
		super(context);
	}

	public ActionEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ActionEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
