/*
 * Runs a waterfall of ghost-over ad tags for the connector, one BDArenaGhostOver per tag.
 * setTagList has to be called before startJob; a null list makes the first attempt report error
 * 801 at once. GhosOverListener forwards the player's events to advConnector.listener, moves to
 * the next tag on a receive failure, and clears this manager from the connector on every terminal
 * event.
 */
package com.calrolin.bdarenaconnector.core;

import android.app.Activity;
import android.content.Context;

import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.ghostover.BDArenaGhostOver;
import com.calrolin.bdarenaconnector.ghostover.BDArenaGhostOverListener;
import com.calrolin.bdarenaconnector.utils.BDArenaFrequencyCapManager;

import java.util.ArrayList;
import java.util.TreeMap;

public class BDArenaAdvGhostOverManager {

	private Context context;
	
	/**
	 * Index of the tag being tried; startJob resets it to -1 so the first advance lands on 0.
	 */
	private int currentTagIndex;
	private BDArenaGhostOver ghostover;
	private BDArenaAdvConnector advConnector;
	
	private ArrayList<TreeMap<String, String>> tagsList;
	private String frequencyCapSlotIdentifier;
	
	public BDArenaAdvGhostOverManager(Context context, BDArenaAdvConnector advConnector, String frequencyCapIdentifier) {
		this.context = context;
		this.advConnector = advConnector;
		this.frequencyCapSlotIdentifier = frequencyCapIdentifier;
	}
	
	protected void setTagList(ArrayList<TreeMap<String, String>> tagsList) {
		this.tagsList = tagsList;
	}
	
	/**
	 * Returns false when no ad object exists yet; otherwise returns whatever the ghost-over's play
	 * reports.
	 */
	protected boolean playAd() {
		if (ghostover != null) {
			return ghostover.play();
		}
		return false;
	}
	
	protected void startJob() {
		currentTagIndex = -1;
		requestAdForNextIndex();
	}

	private void requestAdForNextIndex() {
		currentTagIndex++;

		if (tagsList == null || currentTagIndex >= tagsList.size()) {
			BDArenaError err = new BDArenaError("ArenaErrorDomain", 801);
			err.addParam("description", "No ad available");
			advConnector.listener.arenaAdvConnectorGhostOverDidFailToReceiveAd(err);
			advConnector.clearGhostOverManager();
		} else {
			TreeMap<String, String> advTagTreeMap = tagsList.get(currentTagIndex);
			String tagUrl = advTagTreeMap.get("vast_url");

			// Each attempt builds a fresh BDArenaGhostOver with its own listener, replacing the
			// one from the previous tag.
			if (ghostover != null) {
				ghostover = null;
			}
			ghostover = new BDArenaGhostOver(context);
			ghostover.setListener(new GhosOverListener());
			ghostover.requestAd(advConnector.getGhostOverActivity(), tagUrl);
		}
	}
	
	private class GhosOverListener implements BDArenaGhostOverListener {

		@Override
		public void arenaGhostOverDidBreak(BDArenaGhostOver ghostOver, long time) {
			advConnector.listener.arenaAdvConnectorGhostOverDidBreak(time);
			advConnector.clearGhostOverManager();
		}

		@Override
		public void arenaGhostOverDidChangeMuteState( BDArenaGhostOver ghostOver, boolean isMuted) {
			advConnector.listener.arenaAdvConnectorGhostOverDidChangeMuteState(isMuted);
		}

		@Override
		public void arenaGhostOverDidFailToReceiveAd(BDArenaGhostOver ghostOver, BDArenaError error) {
			// Falls through to the next tag only while one remains; with 3 tags, a failure at
			// index 1 tries index 2, but a failure at index 2 reports the ghost-over's own error
			// rather than 801.
			if (currentTagIndex < tagsList.size()-1) {
				requestAdForNextIndex();
			} else {
				advConnector.listener.arenaAdvConnectorGhostOverDidFailToReceiveAd(error);
				advConnector.clearGhostOverManager();
			}
		}

		@Override
		public void arenaGhostOverDidReachCompletion(BDArenaGhostOver ghostOver, long time) {
			advConnector.listener.arenaAdvConnectorGhostOverDidReachCompletion(time);
			advConnector.clearGhostOverManager();
		}

		@Override
		public void arenaGhostOverDidStartPlayback(BDArenaGhostOver ghostOver, long time) {
			// The frequency-cap slot is consumed as soon as playback starts, not when it
			// completes.
			BDArenaFrequencyCapManager.setDisplayConsumedForItem(context, frequencyCapSlotIdentifier);
			advConnector.listener.arenaAdvConnectorGhostOverDidStartPlaybackAd(time);
		}

		@Override
		public void arenaGhostOverDidUpdatePlaybackTime(BDArenaGhostOver ghostOver, long currentTime, long totalTime) {
			advConnector.listener.arenaAdvConnectorGhostOverDidUpdateAdPlaybackTime(currentTime, totalTime);
		}

		@Override
		public Activity arenaGhostOverGetCurrentActivityForGhostOver( BDArenaGhostOver ghostOver) {
			return advConnector.getGhostOverActivity();
		}

		@Override
		public void arenaGhostOverPauseOnUnsopportedOrientationTimedOut( BDArenaGhostOver ghostOver, long executionTime) {
			advConnector.listener.arenaAdvConnectorGhostOverPauseOnUnsupportedOrientationTimedOut(executionTime);
			advConnector.clearGhostOverManager();
		}

		@Override
		public void arenaGhostOverReadyToPlay(BDArenaGhostOver ghostOver) {
			advConnector.listener.arenaAdvConnectorGhostOverReadyToPlay();
		}

		@Override
		public void arenaGhostOverWillPresentLandingScreen(BDArenaGhostOver ghostOver) {
			// Presenting the landing screen is treated as the end of the job, so the manager is
			// cleared.
			advConnector.listener.arenaAdvConnectorGhostOverWillPresentLandingScreen();
			advConnector.clearGhostOverManager();
		}
		
	}
	
}
