/*
 * Renders an HTML display ad in the view the model passes in and tears it down on request. The
 * constructor registers a listener on the model: init events wrap and load the current ad's
 * resource, and hide events hide and destroy the view. The view field is set only by
 * initDisplayAd, so an init must come before any hide or destroyView call.
 */
package com.peltevel.android.controller;

import android.view.View;

import com.peltevel.android.model.OISmodel;
import com.peltevel.android.view.OISdisplayAdView;

public class OISdisplayController {
	private OISmodel model;
	private OISdisplayAdView view;

	public OISdisplayController(OISmodel model) {
		this.model = model;
		setVpaidListener();
	}

	private void endAd() {
		destroyView();
		// Queued after the destroy runnable on the same view's message queue, so the current ad is
		// switched back to the current ad slot only after the view is hidden and destroyed.
		view.post(new Runnable() {
			@Override
			public void run() {
				model.setCurrentAd(model.getCurrentAdSlot());
			}
		});
	}

	private void initDisplayAd(OISdisplayAdView view) {
		this.view = view;
		String resource = model.getCurrentAd().getResource();

		// Script resources are wrapped in a script element, e.g. type "application/javascript"
		// gives body containing script tags around the code, while any other type, such as markup,
		// is placed straight into the margin-free body.
		if (model.getCurrentAd().getResourceType().startsWith("application/x-javascript")
				|| model.getCurrentAd().getResourceType().startsWith("application/javascript")) {
			resource = "<html><head></head><body style=\"margin: 0px; padding: 0px;\"><script>" + resource
					+ "</script></body></html>";
		} else {
			resource = "<html><head></head><body style=\"margin: 0px; padding: 0px;\">" + resource + "</body></html>";
		}

		view.loadDataWithBaseURL(model.getCurrentAd().getHttpBase(), resource, "text/html", "UTF-8", null);
		view.setVisibility(View.VISIBLE);
	}

	private void setVpaidListener() {
		model.setDisplayAdListener(new OISmodel.DisplayAdListener() {

			@Override
			public void onHideDisplayAd() {
				endAd();
			}

			@Override
			public void onInitDisplayAd(OISdisplayAdView view) {
				initDisplayAd(view);
			}
		});

	}

	public void destroyView() {
		// Runs through the view's queue so the hide and destroy happen on its UI thread; it
		// re-reads the model's display view, which may differ from the stored one.
		view.post(new Runnable() {
			@Override
			public void run() {
				if (model.getDisplayAdView() != null) {
					model.getDisplayAdView().setVisibility(View.GONE);
					model.getDisplayAdView().destroy();
				}

			}
		});
	}

}
