package com.calterel.android.calterel.multitouch;

/**
 * Interface definition to be notified when GestureImageView changes scale, position or is touched.
 */
public interface GestureImageViewListener {
	
	/**
	 * Called when current image position has been changed.
	 * 
	 * @param xRatio Values from 0-1 representing position in the x-axis from left to right
	 * @param yRatio Values from 0-1 representing position in the y-axis from top to bottom
	 */
	void onPosition(float xRatio, float yRatio);
	
	/**
	 * Called when the current image scale has been changed.
	 * 
	 * @param scaleRatio Values from 0-1 representing what scale between max and min is being used
	 */
	void onScale(float scaleRatio);
	
	/**
	 * Called when the GestureImageView is touched and has the x and y position of the touch event.
	 * 
	 * @param touchX x position of the touch event
	 * @param touchY y position of the touch event
	 */
	void onTouch(float touchX, float touchY);
	
}
