/*
 * Walks the given gomap urls one at a time until one yields a playable clip, then holds that clip
 * ready until the app plays it. urls and urlIndex carry the walk. Each media or setup failure
 * calls requestNext, which advances the index and reports CODE_NO_AD once the list runs out. The
 * ready flag blocks a second requestAd and gates playAd, and finish clears it and stops the player
 * whenever playback ends, breaks, closes or opens a landing page. The newest instance is also kept
 * in a static field for getInstance.
 */
package com.calrolin.ghostover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.calrolin.bdarenaconnector.ghostover.manager.BDArenaGhostOverMediaManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The ghost-over ad: a transparent animated clip played over the app's screen. requestAd tries
 * the given gomap urls in turn: the gomap names the clip's media files, which are downloaded to
 * the media folder (made with the ghost-over), split into frames and audio and set up in a
 * BDGhostoverPlayer on the current activity (the listener's, else the one last given, at first the
 * one it was made on); once the player's surface is up the listener hears ghostOverReadyToPlay and playAd()
 * starts it. A tap on an "open landing" area opens the url the gomap gives for that action
 * ("call_to_action_urls") in the browser.
 */
public class BDGhostover {

	private static final String TAG = "BDGhostover";
	/**
	 * Overwritten by every constructor call, so it always points at the ghost-over made last.
	 */
	private static BDGhostover instance;

	private final Context context;
	private BDGhostoverListener listener;
	private Activity activity;
	private String[] urls;
	/**
	 * Index into urls of the gomap being tried; requestNext increments it before use.
	 */
	private int urlIndex;
	private JSONObject ghostoverData;
	private BDGhostoverPlayer player;
	/**
	 * True from a successful player setup until finish; while true, requestAd fails with
	 * CODE_ALREADY_READY.
	 */
	private boolean ready;

	public BDGhostover(Context context) {
		// Only the application context is kept, so the ghost-over does not hold on to the activity
		// through this field; it is used for the media folder and for starting the browser.
		this.context = context.getApplicationContext();
		// When it is made on an activity, that activity is the fallback for currentActivity until
		// requestAd is given another one.
		if (context instanceof Activity)
			this.activity = (Activity) context;
		// The media folder is created up front, so the media manager can write into it on the
		// first request.
		new File(getMediaDirectoryPath(this.context)).mkdirs();
		instance = this;
	}

	/** The ghost-over made last, or null when none was made yet. */
	public static BDGhostover getInstance() {
		return instance;
	}

	public static void log(String tag, String message) {
		Log.d(tag, message);
	}

	public static String getMediaDirectoryPath(Context context) {
		return context.getFilesDir().getAbsolutePath() + "/ghostover";
	}

	public void setListener(BDGhostoverListener listener) {
		this.listener = listener;
	}

	public void requestAd(String[] urls) {
		requestAd(null, urls);
	}

	public void requestAd(Activity activity, String[] urls) {
		if (ready) {
			fail(BDGhostoverError.CODE_ALREADY_READY, "An ad is already ready to play");
			return;
		}
		if (activity != null)
			this.activity = activity;
		this.urls = urls;
		// Starting at -1 makes the first requestNext try urls[0].
		this.urlIndex = -1;
		// Media of any earlier ad is cleared before a new walk starts.
		new BDArenaGhostOverMediaManager(context).purgeMediaDirectory();
		requestNext();
	}

	public boolean playAd() {
		// Plays only when setup has succeeded and a player exists; otherwise the result is
		// whatever player.play returns, or false.
		return ready && player != null && player.play();
	}

	private void requestNext() {
		urlIndex++;
		// With null or exhausted urls the walk ends with CODE_NO_AD; for example with two urls,
		// the third call reaches index 2 and fails.
		if (urls == null || urlIndex >= urls.length) {
			fail(BDGhostoverError.CODE_NO_AD, "No ad available");
			return;
		}
		URL url;
		try {
			url = new URL(urls[urlIndex]);
		} catch (MalformedURLException e) {
			// A malformed url is skipped and the next one is tried, with no error reported for it.
			requestNext();
			return;
		}
		new BDArenaGhostOverMediaManager(context).checkMediaFilesAvailability(url, new MediaListener());
	}

	private Activity currentActivity() {
		// The listener's answer wins; when it returns null, the activity last given or the
		// construction activity is used.
		Activity current = listener == null ? null : listener.ghostOverGetCurrentActivity(this);
		return current != null ? current : activity;
	}

	private void fail(int code, String description) {
		if (listener != null)
			listener.ghostOverDidFailToReceiveAd(this, new BDGhostoverError(code, description));
	}

	private void finish() {
		ready = false;
		if (player != null) {
			player.stop();
			player = null;
		}
	}

	private class MediaListener implements BDArenaGhostOverMediaManager.BDArenaGhostOverMediaManagerListener {

		@Override
		public void mediaSuccess(JSONObject gomap) {
			// The activity is chosen only once media has arrived, so an activity change during the
			// download is respected.
			Activity current = currentActivity();
			if (current == null) {
				fail(BDGhostoverError.CODE_NO_ACTIVITY, "No activity to play on");
				return;
			}
			try {
				ghostoverData = gomap.getJSONObject("ghostover");
			} catch (JSONException e) {
				// A gomap without a "ghostover" object counts as a bad ad, and the walk moves on.
				requestNext();
				return;
			}
			player = new BDGhostoverPlayer(current, new PlayerListener());
			player.setupPlayer(ghostoverData);
		}

		@Override
		public void mediaFailure() {
			requestNext();
		}

		@Override
		public void mediaNotAvailable() {
			// Moves on only while more urls remain; on the last url this reports
			// CODE_MEDIA_NOT_AVAILABLE instead of the CODE_NO_AD of the other failure paths.
			if (urlIndex < urls.length - 1)
				requestNext();
			else
				fail(BDGhostoverError.CODE_MEDIA_NOT_AVAILABLE, "Media not available");
		}
	}

	private class PlayerListener implements BDGhostoverPlayerListener {

		@Override
		public void playerSetupDidSucceed() {
			// Set before the callback, so a listener that calls playAd inside ghostOverReadyToPlay
			// finds the ad ready.
			ready = true;
			if (listener != null)
				listener.ghostOverReadyToPlay(BDGhostover.this);
		}

		@Override
		public void playerSetupDidFail() {
			// The failed player is dropped before the next url is tried, so playAd cannot start
			// it.
			player = null;
			requestNext();
		}

		@Override
		public void playerDidStartPlaybackAd(long duration) {
			if (listener != null)
				listener.ghostOverDidStartPlayback(BDGhostover.this, duration);
		}

		@Override
		public void playerDidReachFirstQuartile(long time) {
		}

		@Override
		public void playerDidReachMidPoint(long time) {
		}

		@Override
		public void playerDidReachThirdQuartile(long time) {
		}

		@Override
		public void playerDidReachCompletion(long time) {
			finish();
			if (listener != null)
				listener.ghostOverDidReachCompletion(BDGhostover.this, time);
		}

		@Override
		public void playerDidUpdateAdPlaybackTime(long currentTime, long totalTime) {
			if (listener != null)
				listener.ghostOverDidUpdatePlaybackTime(BDGhostover.this, currentTime, totalTime);
		}

		@Override
		public void playerDidChangeMuteState(boolean isMuted) {
			if (listener != null)
				listener.ghostOverDidChangeMuteState(BDGhostover.this, isMuted);
		}

		@Override
		public void playerDidTapCallToActionOpenLanding(String actionId) {
			// The url is looked up by the tapped area's action id in the gomap's
			// "call_to_action_urls" object; a missing map or id gives the empty string, and then
			// the ad only ends.
			JSONObject landingUrls = ghostoverData == null ? null : ghostoverData.optJSONObject("call_to_action_urls");
			String landingUrl = landingUrls == null ? "" : landingUrls.optString(actionId, "");
			// The ad is finished before the landing page opens, so ready is false and the player
			// is stopped by the time the listener hears of it.
			finish();
			if (listener != null)
				listener.ghostOverWillPresentLandingScreen(BDGhostover.this);
			if (landingUrl.length() > 0) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(landingUrl));
				// The context is the application context, not an activity, so starting an activity
				// from it needs a new task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}

		@Override
		public void playerDidTapCallToActionClose(long time) {
			finish();
			if (listener != null)
				listener.ghostOverDidBreak(BDGhostover.this, time);
		}

		@Override
		public void playerDidBreak(long time) {
			finish();
			if (listener != null)
				listener.ghostOverDidBreak(BDGhostover.this, time);
		}

		@Override
		public void playerPauseOnUnsupportedOrientationTimedOut(int timeoutSecs) {
			finish();
			if (listener != null)
				listener.ghostOverPauseOnUnsopportedOrientationTimedOut(BDGhostover.this, timeoutSecs * 1000L);
		}
	}
}
