/*
 * Reacts to the model's close-button events. A show request schedules a Runnable on the main
 * looper, and a hide request cancels any pending show before hiding the button. The same Runnable
 * instance is posted and removed, so hiding before the delay ends keeps the button from ever
 * appearing.
 */
package com.peltevel.android.controller;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.peltevel.android.model.OISmodel;

/**
 * Shows the linear and non-linear close buttons after their configured delays (seconds; a
 * negative linear delay keeps the button hidden) and hides them again.
 */
public class OIScloseButtonController {

	private OISmodel model;
	private Handler handler = new Handler(Looper.getMainLooper());

	private Runnable showLinear = new Runnable() {
		@Override
		public void run() {
			model.getLinearCloseButton().setVisibility(View.VISIBLE);
			model.getLinearCloseButton().bringToFront();
		}
	};

	private Runnable showNonLinear = new Runnable() {
		@Override
		public void run() {
			model.getNonLinearCloseButton().setVisibility(View.VISIBLE);
			model.getNonLinearCloseButton().bringToFront();
		}
	};

	public OIScloseButtonController(OISmodel model) {
		this.model = model;

		model.setCloseButtonListener(new OISmodel.CloseButtonListener() {
			@Override
			public void onHideLinearCloseButton() {
				hideLinear();
			}

			@Override
			public void onHideNonLinearCloseButton() {
				hideNonLinear();
			}

			@Override
			public void onShowLinearCloseButton() {
				int delay = OIScloseButtonController.this.model.getConfig().getLinearCloseButtonDelay();
				// The delay is in seconds: 5 posts the show 5000 ms later, and 0 posts it for the
				// next main-loop turn. Multiplying by 1000L keeps large delays from overflowing
				// int.
				if (delay >= 0) handler.postDelayed(showLinear, delay * 1000L);
			}

			@Override
			public void onShowNonLinearCloseButton() {
				int delay = OIScloseButtonController.this.model.getConfig().getNonLinearCloseButtonDelay();
				if (delay >= 0) handler.postDelayed(showNonLinear, delay * 1000L);
			}
		});
	}

	private void hideLinear() {
		handler.removeCallbacks(showLinear);
		// The null check lets a hide run before the button exists. The pending show is cancelled
		// either way.
		if (model.getLinearCloseButton() != null) model.getLinearCloseButton().setVisibility(View.GONE);
	}

	private void hideNonLinear() {
		handler.removeCallbacks(showNonLinear);
		if (model.getNonLinearCloseButton() != null) model.getNonLinearCloseButton().setVisibility(View.GONE);
	}

	public void skip() {
		// Clears both buttons together with any show still waiting on the handler.
		hideLinear();
		hideNonLinear();
	}
}
