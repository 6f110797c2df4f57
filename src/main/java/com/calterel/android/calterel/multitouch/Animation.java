/*
 * Contract for a time-driven update step applied to a GestureImageView.
 */
package com.calterel.android.calterel.multitouch;

public interface Animation {

	boolean update(GestureImageView view, long currentTime);

}
