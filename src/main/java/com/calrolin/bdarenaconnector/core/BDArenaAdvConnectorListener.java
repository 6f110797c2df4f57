/*
 * Declares the events an advertising connector sends for four ad kinds: banners and fullscreen
 * banners in LinearLayout containers, clips in a RelativeLayout, and the ghost-over ad, which has
 * no view argument. Each kind has will-start or ready events, success or playback events, and a
 * failure event carrying a BDArenaError.
 */
package com.calrolin.bdarenaconnector.core;

import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calrolin.bdarenaconnector.data.BDArenaAchievementData;
import com.calrolin.bdarenaconnector.data.BDArenaChatHistoryItemData;
import com.calrolin.bdarenaconnector.data.BDArenaLeaderboardData;
import com.calrolin.bdarenaconnector.data.BDArenaMatchData;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.data.BDArenaRoomData;
import com.calrolin.bdarenaconnector.data.BDArenaScoreData;
import com.calrolin.bdarenaconnector.data.BDArenaTableData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Callbacks of the advertising connectors: banners, fullscreen banners, clips and the ghost-over ad.
 */
public interface BDArenaAdvConnectorListener {

	public void arenaAdvConnectorWillStartRequestForBannerViewWithParams(LinearLayout bannerView);
	public void arenaAdvConnectorDidReceiveAdForBannerView(LinearLayout bannerView);
	public void arenaAdvConnectorDidFailToReceiveAdForBannerViewWithError(LinearLayout bannerView, BDArenaError error);
	public void arenaAdvConnectorWillStartRequestForFullscreenBannerView(LinearLayout fullscreenBannerView);
	public void arenaAdvConnectorDidReceiveAdForFullscreenBannerView(LinearLayout fullscreenBannerView);
	public void arenaAdvConnectorDidFailToReceiveAdForFullscreenBannerViewWithError(LinearLayout fullscreenAdView, BDArenaError error);
	public void arenaAdvConnectorClipReadyToPlay(RelativeLayout clipAdView);
	public void arenaAdvConnectorClipReadyToSkip(RelativeLayout clipAdView);
	/**
	 * Times come as double seconds, so a 30-second clip at its halfway point reports 15.0 and
	 * 30.0.
	 */
	public void arenaAdvConnectorClipDidUpdateAdPlaybackTimeAndDuration(RelativeLayout clipAdView, double playbackTimeInSeconds, double durationInSeconds);
	public void arenaAdvConnectorClipDidFailToReceiveAd(RelativeLayout clipAdView, BDArenaError error);
	public void arenaAdvConnectorClipDidFinishPlayback(RelativeLayout clipAdView, int nextBranch);
	public void arenaAdvConnectorGhostOverReadyToPlay();
	public void arenaAdvConnectorGhostOverWillPresentLandingScreen();
	/**
	 * Ghost-over events identify the ad by a long adId, while the clip events identify it by its
	 * view.
	 */
	public void arenaAdvConnectorGhostOverDidReachCompletion(long adId);
	public void arenaAdvConnectorGhostOverDidUpdateAdPlaybackTime(long currentTime, long duration);
	public void arenaAdvConnectorGhostOverDidFailToReceiveAd(BDArenaError error);
	public void arenaAdvConnectorGhostOverDidChangeMuteState(boolean mute);
	/**
	 * Ghost-over times are long values, and this is the only one that names its unit, ms.
	 */
	public void arenaAdvConnectorGhostOverPauseOnUnsupportedOrientationTimedOut(long ms);
	public void arenaAdvConnectorGhostOverDidStartPlaybackAd(long adId);
	public void arenaAdvConnectorGhostOverDidBreak(long adId);
	/**
	 * Not tied to one ad kind; it carries only the WebView that will show the landing page.
	 */
	public void arenaAdvConnectorWillPresentLandingScreen(WebView landingView);
}
