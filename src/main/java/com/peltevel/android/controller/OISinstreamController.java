package com.peltevel.android.controller;

import android.widget.RelativeLayout;

import com.peltevel.android.OIS;
import com.peltevel.android.model.OISmodel;
import com.peltevel.android.utils.OISlog;

/**
 * Instream facade. On top of display-ad handling it adds linear ad control, midroll checks driven
 * by content status, and ResponseListener callbacks that hand control back to the content.
 */
public class OISinstreamController {

	private OISmodel model;

	private OISInstreamConfigController configController;
	private OISmainController mainController;
	private OISlinearController linearController;
	private OISnonLinearController nonLinearController;
	private OIScountdownController countdownController;
	private OIScloseButtonController closeButtonController;
	private OISsponsorController sponsorController;
	private OISvpaidController vpaidController;
	private OISdisplayController displayAdController;
	private OISlinearMenuController linearMenuController;
	private OISlinearMenuPlusController linearMenuPlusController;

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
		
		/**
		 * Updates the progress for external controls
		 * @param pos
		 * @param dur
		 * @param secondary
		 */
		public void updateProgress(int pos, int dur, int secondary);

		/**
		 * Let the application proceed with the application start.
		 */
		public void proceedStart();
		
		/**
		 * Let the application proceed with the application restart.
		 */
		public void proceedEnd();
		
		/**
		 * Used to inform the application to show the play controls
		 */
		public void midrollIsActive(boolean isPlaying);
		
		/**
		 * Used to disable/enable the play controls while linear ad is playing
		 * @param isPlaying
		 */
		public void pauseContent(boolean isPlaying);

		/**
		 * Called when the Video controls should be hidden
		 */
		public void hideControls();
		
		/**
		 * Called when the Video controls should be visible
		 */		
		public void showControls();
		
		public void linearPreparedToPlay();
	}

	/**
	 * Constructor method of Instream Controller
	 * 
	 * @param model
	 */
	public OISinstreamController(OISmodel model) {
		this.model = model;
		mainController = new OISmainController(model);
		configController = new OISInstreamConfigController(model.getConfig());
		linearController = new OISlinearController(model);
		nonLinearController = new OISnonLinearController(model);
		countdownController = new OIScountdownController(model);
		closeButtonController = new OIScloseButtonController(model);
		sponsorController = new OISsponsorController(model);
		vpaidController = new OISvpaidController(model);
		displayAdController = new OISdisplayController(model);
		linearMenuController = new OISlinearMenuController(model);
		linearMenuPlusController = new OISlinearMenuPlusController(model);
		OISlog.i("Init OIS Android v2.2.0");
	}

	/**
	 * @return true if an ad is currently playing
	 */
	public boolean adIsPlaying() {
		// Only the state "linear_play" counts as playing, so every other state gives false.
		// getState() must not return null.
		return model.getState().equals("linear_play");
	}
	
	public OISInstreamConfigController config() {
		return configController;
	}

	/**
	 * Fire a click track.
	 */
	public void fireClickThruTracker() {
		model.getCurrentAd().callTracker("click");
	}

	public RelativeLayout getAdHolder() {
		return model.getAdHolder();
	}

	/**
	 * end of content
	 */
	public void onAfterContent() {
		OISlog.d("onAfterContent");
		mainController.onAfterContent();
	}

	/**
	 * start of content
	 */
	public void onBeforeContent() {
		OISlog.d("onBeforeContent");
		// Leftovers from earlier ads are cleared before the main controller starts the content.
		resetDisplay();
		mainController.onBeforeContent();
	}

	/**
	 * Pause a linear ad 
	 */
	public void pauseLinearAd() {
		OISlog.d("pauseLinearAd");
		model.pauseLinear();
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

	/**
	 * Resumes a linear ad which was paused
	 */
	public void resumeLinearAd() {
		OISlog.d("resumeLinearAd");
		model.resumeLinear();
	}

	/**
	 * Stored separately from the display-ad controller's darListener.
	 */
	public void setResponseListener(ResponseListener rListener) {
		model.rListener = rListener;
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
		// When no linear ad is playing this does nothing at all: no skip tracker, no reset and no
		// proceedStart.
		if (!adIsPlaying()) { return; }
		OISlog.d("skipAllAds");
		if (model != null && model.getCurrentAd() != null) {
			model.getCurrentAd().callTracker("skip");
		}
		resetDisplay();
		// The listener is read into a local so that the null check and the call use the same
		// reference. proceedStart tells the application to carry on with its content.
		ResponseListener rListener = model.rListener;
		if (rListener != null) rListener.proceedStart();
	}
	
	
	private void resetDisplay() {
		OISlog.d("resetDisplay");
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
	 * Start a linear ad 
	 */
	public void startLinearAd() {
		OISlog.d("startLinearAd");
		model.startLinear();
	}
	
	/**
	 * Stop a linear ad 
	 */
	public void stopLinearAd() {
		OISlog.d("stopLinearAd");
		// Same reset-and-proceed as skipAllAds, but without the playing-state check and without
		// firing the skip tracker.
		resetDisplay();
		ResponseListener rListener = model.rListener;
		if (rListener != null) rListener.proceedStart();
	}

	/**
	 * Set the video duration and position and update the current state
	 * @param duration
	 * 			the duration to set in milliseconds or -1 to prevent update of the information
	 * @param position
	 * 			the position to set in milliseconds -1 to prevent update of the information
	 * @param paused
	 * 			the current state of the video if it was paused
	 */
	public void updateContentStatus(int duration, int position, boolean paused) {
		// Duration is kept only when it is above 0, so both 0 and -1 leave the stored value alone.
		// Position accepts 0 and up. The paused flag is always written. Example: (-1, 12000,
		// false) keeps the old duration and sets position 12000 ms.
		if (duration > 0) model.setContentDuration(duration);
		if (position >= 0) model.setContentPosition(position);
		model.setContentPaused(paused);
		
		// The midroll check runs on every status update, after the model holds the new values.
		mainController.checkForMidroll();
	}
}
