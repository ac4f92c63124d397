/*
 * Builds its content in code: a vertical, centred LinearLayout that holds an indeterminate
 * ProgressBar above a white TextView with the message. The window background is made transparent
 * so only these two views show, and cancelable decides whether the back key can dismiss it.
 */
package tr.brirovex.extras;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** A borderless dialog showing a spinner over a message. */
public class TransparentProgressDialog extends Dialog {

	public TransparentProgressDialog(Context context, String message, boolean cancelable) {
		super(context);
		// The title feature has to be dropped before setContentView, because requestWindowFeature
		// throws once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCancelable(cancelable);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.addView(new ProgressBar(context));
		TextView text = new TextView(context);
		text.setText(message);
		text.setTextColor(Color.WHITE);
		layout.addView(text);
		setContentView(layout);
	}
}
