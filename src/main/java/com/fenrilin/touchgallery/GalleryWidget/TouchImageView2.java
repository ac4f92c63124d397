/*
 * Shows a drawable scaled to fit and centred, then lets the user pinch to zoom and drag while
 * zoomed, all through one Matrix applied as the image matrix. fit resets that matrix and records
 * fitScale whenever the drawable or size changes; the scale detector and the drag code post
 * changes onto the same matrix. Zoom and drag work only with scale type MATRIX; otherwise touches
 * go to ImageView.
 */
package com.fenrilin.touchgallery.GalleryWidget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/** An ImageView that fits its image and lets the user pinch to zoom and drag it. */
public class TouchImageView2 extends ImageView {
	private final Matrix matrix = new Matrix();
	private ScaleGestureDetector detector;
	private float lastX, lastY, fitScale = 1;

	public TouchImageView2(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				// Caps zoom-out at the fitted size: with fitScale 0.5 and current scale 1.0 the
				// floor factor is 0.5, so a pinch factor of 0.4 is raised to 0.5 and the image
				// stops exactly at fit.
				float scale = Math.max(fitScale / currentScale(), d.getScaleFactor());
				matrix.postScale(scale, scale, d.getFocusX(), d.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	/**
	 * X scale stands for both axes because every scale posted here is uniform.
	 */
	private float currentScale() {
		float[] v = new float[9];
		matrix.getValues(v);
		return v[Matrix.MSCALE_X];
	}

	/**
	 * Returns early while there is no drawable or no width yet; onSizeChanged runs it again once a
	 * size exists. CENTER scales evenly, so a 2000x1000 image in a 1000x1000 view gets scale 0.5
	 * and a 250-pixel top offset.
	 */
	private void fit() {
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || getScaleType() != ScaleType.MATRIX)
			return;
		matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		fitScale = currentScale();
		setImageMatrix(matrix);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getScaleType() != ScaleType.MATRIX)
			return super.onTouchEvent(event);
		detector.onTouchEvent(event);
		// The 1% margin keeps rounding at fit from counting as zoomed: with fitScale 0.5 the scale
		// must pass 0.505.
		boolean zoomed = currentScale() > fitScale * 1.01f;
		// While zoomed or multi-touch, the parent may not intercept, so a pager won't turn a pan
		// or pinch into a page swipe.
		getParent().requestDisallowInterceptTouchEvent(zoomed || event.getPointerCount() > 1);
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && zoomed && !detector.isInProgress()) {
			matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
			setImageMatrix(matrix);
		}
		// Stored on every event, including down, so the first move drags by its distance from the
		// touch point.
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}
}
