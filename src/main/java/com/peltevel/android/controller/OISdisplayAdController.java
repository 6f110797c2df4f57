package com.peltevel.android.controller;

import android.widget.RelativeLayout;

import com.peltevel.android.OIS;
import com.peltevel.android.model.OISmodel;
import com.peltevel.android.utils.OISlog;

/**
 * Facade for display ads. All sub-controllers share one model. OISdisplayController and
 * OISlinearController register listeners on the model in their constructors, so building them here
 * is what connects them, even though some fields are never read again.
 */
public class OISdisplayAdController {

	private OISmodel model;
	private OISsponsorController sponsorController;
	private OISdisplayAdConfigController configController;

	private OISmainController mainController;
	private OISlinearController linearController;
	private OISnonLinearController nonLinearController;
	private OIScountdownController countdownController;
	private OIScloseButtonController closeButtonController;
	private OISvpaidController vpaidController;
	private OISdisplayController displayAdController;
	private OISlinearMenuController linearMenuController;

	public interface ResponseListener {
		/**
		 * Required by the application to give feedback of all tracking events
		 * already called.
		 * 
		 * @param url
		 * @returns True to instruct the adapter to invoke the click through.
		 *          False to handle the click through or url in the application.
		 */
		public boolean handleClickThru(String url);

		/**
		 * The feedback will be called if the ad is successfully loaded and
		 * ready to display.
		 */
		public void willShowAd();

		/**
		 * The feedback will be called if the ad has failed to load.
		 */
		public void didFailLoad();

		/**
		 * Called when split-screen dimensions have changed. For height and
		 * width will be returned to the application to calculate and update the
		 * desired placeholders element.
		 * 
		 * @param adHeight
		 * @param adWidth
		 * @return the updated dimensions
		 */
		public int[] updateDimensions(int adHeight, int adWidth);
	}

	/**
	 * Constructor method of Progressive Display Ad Controller
	 * 
	 * @param model
	 */
	public OISdisplayAdController(OISmodel model) {
		// The model must not be null, since model.getConfig() is called two lines below.
		this.model = model;
		mainController = new OISmainController(model);
		configController = new OISdisplayAdConfigController(model.getConfig());
		linearController = new OISlinearController(model);
		nonLinearController = new OISnonLinearController(model);
		countdownController = new OIScountdownController(model);
		closeButtonController = new OIScloseButtonController(model);
		sponsorController = new OISsponsorController(model);
		vpaidController = new OISvpaidController(model);
		displayAdController = new OISdisplayController(model);
		linearMenuController = new OISlinearMenuController(model);
		OISlog.i("Init OIS Android v2.2.0");
	}

	public OISdisplayAdConfigController config() {
		return configController;
	}

	/**
	 * Fire a click track.
	 */
	public void fireClickThruTracker() {
		// This needs a current ad. Unlike skipAllAds, it does not check for null first.
		model.getCurrentAd().callTracker("click");
	}
	
	public RelativeLayout getAdHolder() {
		return model.getAdHolder();
	}

	/**
	 * Called when split-screen dimensions have changed. For height and width
	 * will be returned to the application to calculate and update the desired
	 * placeholders element.
	 */
	public void resize() {
		OISlog.d("resize");
		model.updateDimensions();
	}

	public void setResponseListener(ResponseListener darListener) {
		// The display-ad listener is kept in its own model field, separate from rListener used by
		// the instream controller.
		model.darListener = darListener;
	}

	/**
	 * Optional Use the TrackingListener if the application needs to track ad
	 * events.
	 * 
	 * @param tListener
	 */
	public void setTrackingListener(OIS.TrackingListener tListener) {
		model.tListener = tListener;
	}

	/**
	 * Skips all playback of all ads.
	 */
	public void skipAllAds() {
		OISlog.d("skipAllAds");
		// The skip tracker is sent before the teardown below, while the current ad is still set.
		if (model != null && model.getCurrentAd() != null) {
			model.getCurrentAd().callTracker("skip");
		}
		// Linear media and overlays are stopped first, then the VPAID, display-ad and web views
		// are closed, and the linear menu goes last.
		linearController.skip();
		nonLinearController.skip();
		countdownController.skip();
		closeButtonController.skip();
		sponsorController.skip();

		if (model.getVpaidView() != null) {
			model.getVpaidView().close();
		}

		if (model.getDisplayAdView() != null) {
			model.getDisplayAdView().close();
		}
		if (model.getWebView() != null) {
			model.getWebView().close();
		}

		linearMenuController.skip();
	}

	/**
	 * Call start when you are playing content and you are ready to display ads
	 * again.
	 */
	public void startAd() {
		// The log tag reads onBeforeContent because this only hands over to the main controller's
		// content-start step.
		OISlog.d("onBeforeContent");
		mainController.onBeforeContent();
	}

}
