/*
 * Keeps the context given at construction and builds a fresh model and controller on every
 * request.
 */
package com.peltevel.android;

import android.content.Context;
import android.widget.RelativeLayout;

import com.peltevel.android.controller.OISinstreamController;
import com.peltevel.android.model.OISmodel;

/**
 * Entry point of the player: builds a controller around a model for the given ad holder.
 */
public class OIS {

	private Context context;

	/**
	 * Optional listener that hears the name of every tracking event the current ad fires.
	 */
	public interface TrackingListener {
		void onEvent(String event);
	}

	public OIS(Context context) {
		this.context = context;
	}

	/**
	 * Instream player (preroll, midroll, postroll, overlay) that draws its views into adHolder.
	 */
	public OISinstreamController instreamController(RelativeLayout adHolder) {
		// Each call binds a new model to adHolder, so controllers from separate calls share no
		// model state.
		return new OISinstreamController(new OISmodel(context, adHolder));
	}
}
