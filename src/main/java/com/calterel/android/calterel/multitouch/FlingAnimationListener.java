package com.calterel.android.calterel.multitouch;

/**
 * Responds to fling animation events.
 */
public interface FlingAnimationListener {
	
	/**
	 * On each movement frame of the fling animation.
	 * 
	 * @param dx How much to move the x position.
	 * @param dy How much to move the y position.
	 */
	void onMove(float dx, float dy);
	
}
