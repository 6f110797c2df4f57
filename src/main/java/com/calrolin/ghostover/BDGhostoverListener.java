package com.calrolin.ghostover;

import android.app.Activity;

/**
 * Events of a ghost-over ad. The app extends this and overrides what it handles. Times are
 * milliseconds into the clip.
 */
public abstract class BDGhostoverListener {

	public abstract void ghostOverReadyToPlay(BDGhostover ghostOver);
	public abstract void ghostOverDidFailToReceiveAd(BDGhostover ghostOver, BDGhostoverError error);
	public abstract void ghostOverDidStartPlayback(BDGhostover ghostOver, long duration);
	public abstract void ghostOverDidReachCompletion(BDGhostover ghostOver, long currentTime);
	public abstract void ghostOverDidBreak(BDGhostover ghostOver, long currentTime);
	public abstract void ghostOverPauseOnUnsopportedOrientationTimedOut(BDGhostover ghostOver, long currentTime);
	public abstract void ghostOverWillPresentLandingScreen(BDGhostover ghostOver);

	public void ghostOverDidChangeMuteState(BDGhostover ghostOver, boolean isMuted) {
	}

	public void ghostOverDidUpdatePlaybackTime(BDGhostover ghostOver, long currentTime, long totalTime) {
	}

	/** The activity to play on; null lets BDGhostover use the activity it was last given. */
	public Activity ghostOverGetCurrentActivity(BDGhostover ghostOver) {
		return null;
	}
}
