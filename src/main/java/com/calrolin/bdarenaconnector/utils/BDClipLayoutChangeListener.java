package com.calrolin.bdarenaconnector.utils;

import android.view.View;

import com.peltevel.android.controller.OISinstreamController;

/**
 * Keeps an instream clip fitted to its container: while attached, every layout change of the
 * controller's ad holder makes the controller resize the clip. BDArenaAdvClipManager loads it by
 * name (API 11 and up) when an instream player starts and removes it when the player ends.
 */
public class BDClipLayoutChangeListener implements View.OnLayoutChangeListener {

	private OISinstreamController controller;

	public BDClipLayoutChangeListener() {
	}

	public void addListenerOnController(OISinstreamController controller) {
		this.controller = controller;
		controller.getAdHolder().addOnLayoutChangeListener(this);
	}

	public void removeListenerOnController() {
		if (controller != null) {
			controller.getAdHolder().removeOnLayoutChangeListener(this);
			controller = null;
		}
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		if (controller != null && (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop))
			controller.resize();
	}
}
