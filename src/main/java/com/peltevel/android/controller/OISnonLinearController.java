/*
 * One main-looper handler runs two Runnables, one that opens the overlay and one that closes it,
 * so either pending step can be cancelled by removing the same instance. The model's non-linear
 * listener drives scheduling, user close and skip.
 */
package com.peltevel.android.controller;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.peltevel.android.model.OISmodel;

/**
 * Runs the overlay slot: it starts overlayDelay seconds after a preroll or midroll slot ended,
 * closes after maxOverlayDuration seconds or on the close button, and is skipped when a linear ad
 * starts.
 */
public class OISnonLinearController {

	private OISmodel model;
	private Handler handler = new Handler(Looper.getMainLooper());

	private Runnable startOverlay = new Runnable() {
		@Override
		public void run() {
			// The overlay opens only if the state is idle when the delay ends. Otherwise this
			// scheduled overlay is dropped and not retried.
			if (model.getState().equals("idle")) {
				model.setCurrentAdSlot("overlay");
				// The close timer starts only when setting the slot left the state at
				// "overlay_min".
				if (model.getState().equals("overlay_min")) {
					handler.postDelayed(closeOverlay, model.getConfig().getMaxOverlayDuration() * 1000L);
				}
			}
		}
	};

	private Runnable closeOverlay = new Runnable() {
		@Override
		public void run() {
			closeOverlay();
		}
	};

	public OISnonLinearController(OISmodel model) {
		this.model = model;

		model.setNonLinearListener(new OISmodel.NonLinearListener() {
			@Override
			public void onCloseOverlay() {
				// A user close fires the "close" tracker and then takes the same path as a timed
				// close.
				OISnonLinearController.this.model.getCurrentAd().callTracker("close");
				closeOverlay();
			}

			@Override
			public void onSkipOverlay() {
				skip();
			}

			@Override
			public void onStartOverlay() {
				// Removing first keeps at most one pending start, so a new request restarts the
				// delay instead of queueing a second overlay.
				handler.removeCallbacks(startOverlay);
				handler.postDelayed(startOverlay, OISnonLinearController.this.model.getConfig().getOverlayDelay() * 1000L);
			}
		});
	}

	private void closeOverlay() {
		handler.removeCallbacks(closeOverlay);
		// The state returns to idle only when a visible overlay was hidden. A close with no
		// visible overlay changes nothing.
		if (model.getOverlayView() != null && model.getOverlayView().getVisibility() == View.VISIBLE) {
			hideOverlay();
			model.setState("idle");
		}
	}

	private void hideOverlay() {
		if (model.getOverlayView() != null) {
			model.getOverlayView().setVisibility(View.GONE);
			// The view is also detached from the ad holder, not only hidden.
			model.getAdHolder().removeView(model.getOverlayView());
		}
		if (model.getNonLinearCloseButton() != null) model.getNonLinearCloseButton().setVisibility(View.GONE);
	}

	public void skip() {
		handler.removeCallbacks(startOverlay);
		// Cancels both timers and hides the overlay, but unlike close it leaves the state as it
		// is.
		handler.removeCallbacks(closeOverlay);
		hideOverlay();
	}
}
