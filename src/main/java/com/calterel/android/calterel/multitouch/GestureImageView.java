/*
 * Keeps one Matrix as the image transform. Pinch events post a scale around the fingers' focus and
 * single-finger moves post a translation. reset rebuilds the matrix from scratch whenever the
 * drawable or the view size changes. Every change is pushed with setImageMatrix, which takes
 * effect because the scale type is MATRIX. onDraw drives the optional Animation, asking for a new
 * frame while it returns true.
 */
package com.calterel.android.calterel.multitouch;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view that the user can zoom with two fingers and move with one; a double tap (DoubleTapListener) resets
 * the image to its starting size and position: fitted and centred in the view. An Animation, when set, is
 * updated on every frame until it returns false.
 */
public class GestureImageView extends ImageView {

	private final Matrix matrix = new Matrix();
	private final GestureDetector tapDetector;
	private final ScaleGestureDetector scaleDetector;
	/**
	 * The last finger position. Each move translates by the difference from it, then updates it.
	 */
	private float lastX, lastY;
	private Animation animation;

	public GestureImageView(Context context) {
		this(context, null);
	}

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without the MATRIX scale type the view ignores setImageMatrix, so every gesture depends
		// on this line.
		setScaleType(ScaleType.MATRIX);
		tapDetector = new GestureDetector(context, new DoubleTapListener(this));
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// postScale composes with the current transform, so repeated factors such as 1.1
				// multiply the zoom around the focus. No zoom limits are applied.
				matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	/** Fits the image into the view, centred, as when it was first shown. */
	public void reset() {
		matrix.reset();
		Drawable d = getDrawable();
		// Fitting is skipped when the view is not laid out yet or the drawable has no intrinsic
		// size, which leaves the identity matrix.
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
			// Example: a 400×200 view with a 200×200 image gives min(2, 1) = 1. The translation of
			// (400−200)/2 = 100 on x and 0 on y then centres the image.
			float scale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
			matrix.postScale(scale, scale);
			matrix.postTranslate((getWidth() - d.getIntrinsicWidth() * scale) / 2f, (getHeight() - d.getIntrinsicHeight() * scale) / 2f);
		}
		setImageMatrix(matrix);
	}

	public void animationStart(Animation animation) {
		this.animation = animation;
		// Starts the frame loop, which onDraw keeps going.
		postInvalidateOnAnimation();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// ImageView's constructor sets the layout's image before this class's fields exist
		if (matrix != null) {
			reset();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		reset();
	}

	@Override
	protected void onDraw(android.graphics.Canvas canvas) {
		super.onDraw(canvas);
		if (animation != null) {
			// update receives the wall-clock time in ms. Returning false clears the animation and
			// stops requesting frames.
			if (animation.update(this, System.currentTimeMillis())) {
				postInvalidateOnAnimation();
			} else {
				animation = null;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event before panning is handled here.
		tapDetector.onTouchEvent(event);
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Panning is skipped during a pinch or with more than one finger down. lastX and lastY
			// still update, so the image does not jump when panning resumes.
			if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				setImageMatrix(matrix);
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// When a finger lifts, tracking moves to the other one: if pointer 0 lifts it
			// continues from pointer 1, otherwise from pointer 0. This keeps the next move from
			// jumping.
			int keep = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(keep);
			lastY = event.getY(keep);
			break;
		default:
			break;
		}
		// Always consumes the event, so the view keeps receiving the rest of the gesture.
		return true;
	}
}
