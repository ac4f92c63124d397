/*
 * Animates its text from 0 up to a target number. Callers chain setDuration and one withNumber
 * overload, then call start; each start builds a new ValueAnimator whose updates write the current
 * value, and whose end calls the listener from setOnEnd, if one is set.
 */
package tr.brirovex.extras;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/** A TextView that counts up from 0 to a number over a duration. */
public class RiseNumberTextView extends TextView implements RiseNumberBase {

	public interface EndListener {
		void onEndFinish();
	}

	private float number;
	/**
	 * Set by whichever withNumber overload ran last; it chooses whole-number text or text with two
	 * decimals.
	 */
	private boolean isInt;
	private long duration = 1000;
	private EndListener listener;

	public RiseNumberTextView(Context context) {
		super(context);
	}

	public RiseNumberTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RiseNumberTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public RiseNumberTextView setDuration(long duration) {
		this.duration = duration;
		return this;
	}

	@Override
	public RiseNumberTextView withNumber(float number) {
		this.number = number;
		isInt = false;
		return this;
	}

	@Override
	public RiseNumberTextView withNumber(int number) {
		this.number = number;
		isInt = true;
		return this;
	}

	@Override
	public void setOnEnd(EndListener callback) {
		listener = callback;
	}

	@Override
	public void start() {
		ValueAnimator animator = ValueAnimator.ofFloat(0, number);
		animator.setDuration(duration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator a) {
				float v = (Float) a.getAnimatedValue();
				// With an int target of 10, an animated 5.7 shows "5" because the cast truncates;
				// a float target shows "5.70", and Locale.US keeps a dot as the decimal mark on
				// any device.
				setText(isInt ? String.valueOf((int) v) : String.format(Locale.US, "%.2f", v));
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator a) {
				if (listener != null)
					listener.onEndFinish();
			}
		});
		animator.start();
	}
}
