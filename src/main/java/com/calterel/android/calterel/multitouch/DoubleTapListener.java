package com.calterel.android.calterel.multitouch;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Listener to catch double tap events and reset the size and position of the image accordingly.
 */
public class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

	private GestureImageView image;

	/**
	 * Initializes the class with the view to position and resize.
	 * 
	 * @param image The view to position and resize.
	 */
	public DoubleTapListener(GestureImageView image) {
		this.image = image;
	}

	/**
	 * Returning true marks the double tap as handled. The view then returns to the size and
	 * position set by its reset().
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		image.reset();
		return true;
	}

}
