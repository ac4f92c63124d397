/*
 * Shows a message screen with a logo that keeps zooming in and out until the user closes it. The
 * message extra is split on [#], and its first two parts are shown on two lines. Two animation
 * listeners pass control to each other, and a delayed start runs the first zoom-in only after both
 * listeners are assigned.
 */
package com.gallaza.moulinrouge;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;

import tr.brirovex.extras.MyTextView;

public class Repair extends FragmentActivity {

	/**
	 * These are fields rather than locals so each listener can refer to the other, which is
	 * assigned later; the value is read when an animation ends, not when the listener is built.
	 */
	Animator.AnimatorListener zoomOutListener = null;
	Animator.AnimatorListener zoomInListener = null;
	private String message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		message = extras.getString("message");
		setContentView(R.layout.a_repair);
		final ImageView logo = (ImageView) findViewById(R.id.logo);
		MyTextView tv2 = (MyTextView) findViewById(R.id.tv2);
		// For example, "A[#]B[#]C" shows "A" and "B" on two lines, while a message without [#]
		// shows above an empty line.
		String[] temp = message.split("\\[#\\]");
		tv2.setText((temp.length > 0 ? temp[0] : "") + "\n"
				+ (temp.length > 1 ? temp[1] : ""));
		LinearLayout close = (LinearLayout) findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// zoomInListener and zoomOutListener start each other, which keeps the loop running for as
		// long as the screen is open: zoom in, wait 5000 ms, zoom out, then zoom in again. Once it
		// finishes, the animation running then is the last.
		zoomInListener = new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				logo.setVisibility(1);
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				// One full cycle takes about 7400 ms: a 1200 ms zoom-in, a 5000 ms pause and a
				// 1200 ms zoom-out.
				if (isFinishing()) return;
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						YoYo.with(Techniques.ZoomOutDown)
								.duration(1200)
								.interpolate(
										new AccelerateDecelerateInterpolator())
								.withListener(zoomOutListener).playOn(logo);
					}
				}, 5000);

			}

			@Override
			public void onAnimationCancel(Animator animator) {
			}
		};

		zoomOutListener = new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				logo.setVisibility(1);
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				// There is no pause after a zoom-out; the next zoom-in starts as soon as it ends.
				if (isFinishing()) return;
				YoYo.with(Techniques.ZoomInDown).duration(1200)
						.interpolate(new AccelerateDecelerateInterpolator())
						.withListener(zoomInListener).playOn(logo);
			}

			@Override
			public void onAnimationCancel(Animator animator) {
			}
		};
		// The first zoom-in is posted 100 ms later on the UI thread's handler, after both
		// listeners exist.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				YoYo.with(Techniques.ZoomInDown).duration(1200)
						.interpolate(new AccelerateDecelerateInterpolator())
						.withListener(zoomInListener).playOn(logo);
			}
		}, 100);

	}

}
