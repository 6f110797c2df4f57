/*
 * The callbacks that BDGhostover implements through its inner PlayerListener. The setup results
 * decide between reporting readiness and trying the next url, while completion, break, close and
 * orientation timeout each end the ad.
 */
package com.calrolin.ghostover;

/**
 * Events of BDGhostoverPlayer, received by BDGhostover. Times are milliseconds into the clip.
 */
interface BDGhostoverPlayerListener {

	void playerSetupDidSucceed();
	void playerSetupDidFail();
	void playerDidStartPlaybackAd(long duration);
	void playerDidReachFirstQuartile(long time);
	void playerDidReachMidPoint(long time);
	void playerDidReachThirdQuartile(long time);
	void playerDidReachCompletion(long time);
	void playerDidUpdateAdPlaybackTime(long currentTime, long totalTime);
	void playerDidChangeMuteState(boolean isMuted);
	void playerDidTapCallToActionOpenLanding(String actionId);
	void playerDidTapCallToActionClose(long time);
	void playerDidBreak(long time);
	/**
	 * This one is in seconds, unlike the other times.
	 */
	void playerPauseOnUnsupportedOrientationTimedOut(int timeoutSecs);
}
