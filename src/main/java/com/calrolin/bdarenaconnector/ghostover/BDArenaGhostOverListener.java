/*
 * Declares the callbacks BDArenaGhostOver forwards, one per BDGhostover event, each with the
 * wrapper as the source.
 */
package com.calrolin.bdarenaconnector.ghostover;

import android.app.Activity;

import com.calrolin.bdarenaconnector.exception.BDArenaError;

/**
 * Events of a BDArenaGhostOver ad. Times are milliseconds into the clip.
 */
public interface BDArenaGhostOverListener {

	public void arenaGhostOverReadyToPlay(BDArenaGhostOver ghostOver);
	/**
	 * The error's domain is "ArenaErrorDomain", and its code and description come from the
	 * underlying ghostover error.
	 */
	public void arenaGhostOverDidFailToReceiveAd(BDArenaGhostOver ghostOver, BDArenaError error);
	public void arenaGhostOverDidStartPlayback(BDArenaGhostOver ghostOver, long time);
	/**
	 * Called repeatedly during playback, with the current and total times of the clip.
	 */
	public void arenaGhostOverDidUpdatePlaybackTime(BDArenaGhostOver ghostOver, long currentTime, long totalTime);
	public void arenaGhostOverDidReachCompletion(BDArenaGhostOver ghostOver, long time);
	public void arenaGhostOverDidBreak(BDArenaGhostOver ghostOver, long time);
	public void arenaGhostOverDidChangeMuteState(BDArenaGhostOver ghostOver, boolean isMuted);
	public void arenaGhostOverPauseOnUnsopportedOrientationTimedOut(BDArenaGhostOver ghostOver, long executionTime);
	public void arenaGhostOverWillPresentLandingScreen(BDArenaGhostOver ghostOver);
	/**
	 * Asked by the ad for the activity it should show on. Returning null leaves it without one.
	 */
	public Activity arenaGhostOverGetCurrentActivityForGhostOver(BDArenaGhostOver ghostOver);
}
