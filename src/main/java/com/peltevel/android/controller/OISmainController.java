/*
 * Turns the content's position into ad slots by writing the slot name to the model, which is
 * shared with the other controllers.
 */
package com.peltevel.android.controller;

import com.peltevel.android.model.OISmodel;
import com.peltevel.android.utils.OISlog;

/**
 * Drives the ad slots around the content: preroll before it, midrolls at the scheduled content
 * seconds, postroll after it.
 */
public class OISmainController {

	private OISmodel model;

	public OISmainController(OISmodel model) {
		this.model = model;
	}

	/**
	 * Starts a midroll when the content has reached a scheduled second that was not played yet
	 * and no ad is running.
	 */
	public void checkForMidroll() {
		// Nothing happens before the midroll config is initialised, or while the state is anything
		// but "idle".
		if (!model.getConfig().isMidrollInit() || !model.getState().equals("idle")) return;
		int position = model.getContentPosition();
		// Position 0 is excluded, so a midroll scheduled at second 0 never starts here. The
		// matched second is stored before the slot is set.
		if (position > 0 && model.getConfig().isMidrollAt(position)) {
			OISlog.d("midroll at " + position);
			model.setCurrentMidrollAt(position);
			model.setCurrentAdSlot("midroll");
		}
	}

	public void onAfterContent() {
		model.setCurrentAdSlot("postroll");
	}

	public void onBeforeContent() {
		model.setCurrentAdSlot("preroll");
	}
}
