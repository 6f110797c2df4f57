/*
 * Bridges page script to native code: each @JavascriptInterface method forwards its arguments
 * unchanged to the listener the model holds at the time of the call. Because the listener is
 * looked up on every call, replacing it in the model takes effect at once. Calls made while no
 * listener is set are dropped without error. The methods are state updates (update*), ad events
 * (onAd*) and the player commands onStartAd, onStopAd and onSkipAd.
 */
package com.peltevel.android.model;

import android.webkit.JavascriptInterface;

/**
 * The "OISvpaidInterface" object of the VPAID/MRAID web view: OISvpaidInterface.js calls these
 * methods, and each one hands the call to the model's VpaidInterfaceListener. It also anchors the
 * player's scripts (OISvpaidInterface.js, OISmraidWrapper.js, OISimageScaler.js) on the class path.
 */
public class OISvpaidInterface {

	/**
	 * The model is kept for this object's lifetime, and only its listener is read.
	 */
	private OISmodel model;

	public OISvpaidInterface(OISmodel model) {
		this.model = model;
	}

	/**
	 * Read fresh on each call instead of cached, so a listener set after this object was created
	 * still receives calls.
	 */
	private OISmodel.VpaidInterfaceListener listener() {
		return model.getVpaidInterfaceListener();
	}

	@JavascriptInterface
	public void setContentVidPause() {
		// WebView calls these methods on its own background thread, not the main thread, so the
		// listener must move any view work to the main thread itself.
		if (listener() != null) listener().setContentVidPause();
	}

	@JavascriptInterface
	public void setContentVidPlay() {
		if (listener() != null) listener().setContentVidPlay();
	}

	@JavascriptInterface
	public void updateAdDuration(int duration) {
		// The duration is passed as given, with no unit conversion here.
		if (listener() != null) listener().updateAdDuration(duration);
	}

	@JavascriptInterface
	public void updateAdExpanded(boolean expanded) {
		// The flag is forwarded as given, and nothing is stored in this class.
		if (listener() != null) listener().updateAdExpanded(expanded);
	}

	@JavascriptInterface
	public void updateAdHeight(int height) {
		if (listener() != null) listener().updateAdHeight(height);
	}

	@JavascriptInterface
	public void updateAdLinear(boolean linear) {
		if (listener() != null) listener().updateAdLinear(linear);
	}

	@JavascriptInterface
	public void updateAdRemainingTime(int remaining) {
		// Remaining time goes through unchanged. The paired onAdRemainingTimeChange event carries
		// no value, so any state must come through this update.
		if (listener() != null) listener().updateAdRemainingTime(remaining);
	}

	@JavascriptInterface
	public void updateAdSkippableState(boolean skippable) {
		if (listener() != null) listener().updateAdSkippableState(skippable);
	}

	@JavascriptInterface
	public void updateAdWidth(int width) {
		if (listener() != null) listener().updateAdWidth(width);
	}

	@JavascriptInterface
	public void onAdDurationChange() {
		if (listener() != null) listener().onAdDurationChange();
	}

	@JavascriptInterface
	public void onAdError(String message) {
		// The error text reaches the listener unchanged, and no state changes in this class.
		if (listener() != null) listener().onAdError(message);
	}

	@JavascriptInterface
	public void onAdExpandedChange() {
		if (listener() != null) listener().onAdExpandedChange();
	}

	@JavascriptInterface
	public void onAdImpression() {
		if (listener() != null) listener().onAdImpression();
	}

	@JavascriptInterface
	public void onAdInteraction(String message) {
		// The interaction message is whatever string the script passes.
		if (listener() != null) listener().onAdInteraction(message);
	}

	@JavascriptInterface
	public void onAdLinearChange() {
		if (listener() != null) listener().onAdLinearChange();
	}

	@JavascriptInterface
	public void onAdLoaded() {
		if (listener() != null) listener().onAdLoaded();
	}

	@JavascriptInterface
	public void onAdLog(String message) {
		// Log lines from the page are forwarded like events, so the listener decides whether they
		// are printed.
		if (listener() != null) listener().onAdLog(message);
	}

	@JavascriptInterface
	public void onAdPaused() {
		if (listener() != null) listener().onAdPaused();
	}

	@JavascriptInterface
	public void onAdPlaying() {
		if (listener() != null) listener().onAdPlaying();
	}

	@JavascriptInterface
	public void onAdRemainingTimeChange() {
		if (listener() != null) listener().onAdRemainingTimeChange();
	}

	@JavascriptInterface
	public void onAdSizeChange() {
		if (listener() != null) listener().onAdSizeChange();
	}

	@JavascriptInterface
	public void onAdSkippableStateChange() {
		if (listener() != null) listener().onAdSkippableStateChange();
	}

	@JavascriptInterface
	public void onAdUserAcceptInvitation() {
		if (listener() != null) listener().onAdUserAcceptInvitation();
	}

	@JavascriptInterface
	public void onAdUserClose() {
		if (listener() != null) listener().onAdUserClose();
	}

	@JavascriptInterface
	public void onAdUserMinimize() {
		if (listener() != null) listener().onAdUserMinimize();
	}

	@JavascriptInterface
	public void onAdVideoComplete() {
		// Quartile and completion events carry no arguments, so any ordering between them is kept
		// by the script and the listener, not here.
		if (listener() != null) listener().onAdVideoComplete();
	}

	@JavascriptInterface
	public void onAdVideoFirstQuartile() {
		if (listener() != null) listener().onAdVideoFirstQuartile();
	}

	@JavascriptInterface
	public void onAdVideoMidpoint() {
		if (listener() != null) listener().onAdVideoMidpoint();
	}

	@JavascriptInterface
	public void onAdVideoStart() {
		if (listener() != null) listener().onAdVideoStart();
	}

	@JavascriptInterface
	public void onAdVideoThirdQuartile() {
		if (listener() != null) listener().onAdVideoThirdQuartile();
	}

	@JavascriptInterface
	public void onAdVolumeChange() {
		if (listener() != null) listener().onAdVolumeChange();
	}

	@JavascriptInterface
	public void onAdClickThru(String url, String id, boolean playerHandles) {
		// url, id and playerHandles are forwarded as given. This class never opens the url itself.
		if (listener() != null) listener().onAdClickThru(url, id, playerHandles);
	}

	@JavascriptInterface
	public void onSkipAd() {
		// A skip request from the page goes to the listener like any other event. Nothing is
		// hidden or cancelled here.
		if (listener() != null) listener().onSkipAd();
	}

	@JavascriptInterface
	public void onStartAd() {
		// A start command from the page goes to the listener unchanged.
		if (listener() != null) listener().onStartAd();
	}

	@JavascriptInterface
	public void onStopAd() {
		// A stop command from the page goes to the listener, and this object keeps no state about
		// it afterwards.
		if (listener() != null) listener().onStopAd();
	}
}
