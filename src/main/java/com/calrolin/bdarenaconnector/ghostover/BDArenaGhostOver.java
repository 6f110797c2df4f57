/*
 * Wraps one BDGhostover and forwards its events through an inner listener to a
 * BDArenaGhostOverListener. The constructor attaches the forwarder, so events can arrive as soon
 * as requestAd is called. setListener can be called at any time, and events that come while no
 * listener is set are dropped. The static helpers pass straight through to BDGhostover.
 */
package com.calrolin.bdarenaconnector.ghostover;

import android.app.Activity;
import android.content.Context;

import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.ghostover.BDGhostover;
import com.calrolin.ghostover.BDGhostoverError;
import com.calrolin.ghostover.BDGhostoverListener;

/**
 * The ghost-over ad of the arena ad connector: one BDGhostover, asked for the ad of one tag url,
 * whose events are passed on as arena events (errors as BDArenaError with the same code).
 */
public class BDArenaGhostOver {

	/**
	 * Made once per instance and tied to the context given to the constructor.
	 */
	private final BDGhostover ghostover;
	/**
	 * May be null; every forwarded event checks it first.
	 */
	private BDArenaGhostOverListener listener;

	public BDArenaGhostOver(Context context) {
		ghostover = new BDGhostover(context);
		// Installed before any request, so no event of this ghostover is missed.
		ghostover.setListener(new Forwarder());
	}

	public static void log(String tag, String message) {
		BDGhostover.log(tag, message);
	}

	public static String getMediaDirectoryPath(Context context) {
		return BDGhostover.getMediaDirectoryPath(context);
	}

	public void setListener(BDArenaGhostOverListener listener) {
		this.listener = listener;
	}

	public void requestAd(Activity activity, String url) {
		// Only one tag url is sent per request, wrapped as a one-element array.
		ghostover.requestAd(activity, new String[] { url });
	}

	/**
	 * Returns whatever playAd reports.
	 */
	public boolean play() {
		return ghostover.playAd();
	}

	/**
	 * Replaces the BDGhostover source with this wrapper in each event, so listeners only ever see
	 * BDArenaGhostOver objects.
	 */
	private class Forwarder extends BDGhostoverListener {

		@Override
		public void ghostOverReadyToPlay(BDGhostover ghostOver) {
			if (listener != null) listener.arenaGhostOverReadyToPlay(BDArenaGhostOver.this);
		}

		@Override
		public void ghostOverDidFailToReceiveAd(BDGhostover ghostOver, BDGhostoverError error) {
			// The domain is always "ArenaErrorDomain" here, whatever the source. The code is
			// copied from the BDGhostover error.
			BDArenaError arenaError = new BDArenaError("ArenaErrorDomain", error.getCode());
			// Carries the description across under the "description" key, so getDescription on the
			// arena error returns it.
			arenaError.addParam("description", error.getDescription());
			if (listener != null) listener.arenaGhostOverDidFailToReceiveAd(BDArenaGhostOver.this, arenaError);
		}

		@Override
		public void ghostOverDidStartPlayback(BDGhostover ghostOver, long duration) {
			if (listener != null) listener.arenaGhostOverDidStartPlayback(BDArenaGhostOver.this, duration);
		}

		@Override
		public void ghostOverDidReachCompletion(BDGhostover ghostOver, long currentTime) {
			if (listener != null) listener.arenaGhostOverDidReachCompletion(BDArenaGhostOver.this, currentTime);
		}

		@Override
		public void ghostOverDidBreak(BDGhostover ghostOver, long currentTime) {
			if (listener != null) listener.arenaGhostOverDidBreak(BDArenaGhostOver.this, currentTime);
		}

		@Override
		public void ghostOverPauseOnUnsopportedOrientationTimedOut(BDGhostover ghostOver, long currentTime) {
			if (listener != null) listener.arenaGhostOverPauseOnUnsopportedOrientationTimedOut(BDArenaGhostOver.this, currentTime);
		}

		@Override
		public void ghostOverWillPresentLandingScreen(BDGhostover ghostOver) {
			if (listener != null) listener.arenaGhostOverWillPresentLandingScreen(BDArenaGhostOver.this);
		}

		@Override
		public void ghostOverDidChangeMuteState(BDGhostover ghostOver, boolean isMuted) {
			if (listener != null) listener.arenaGhostOverDidChangeMuteState(BDArenaGhostOver.this, isMuted);
		}

		@Override
		public void ghostOverDidUpdatePlaybackTime(BDGhostover ghostOver, long currentTime, long totalTime) {
			if (listener != null) listener.arenaGhostOverDidUpdatePlaybackTime(BDArenaGhostOver.this, currentTime, totalTime);
		}

		@Override
		public Activity ghostOverGetCurrentActivity(BDGhostover ghostOver) {
			// With no listener this returns null, so the ad gets no activity to present on.
			return listener == null ? null : listener.arenaGhostOverGetCurrentActivityForGhostOver(BDArenaGhostOver.this);
		}
	}
}
