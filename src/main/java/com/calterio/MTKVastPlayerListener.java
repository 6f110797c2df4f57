/*
 * Callback contract between MTKVastPlayer and its host, covering load outcomes, playback events
 * and progress reports.
 */
package com.calterio;

import com.calterio.exceptions.MTKError;

/**
 * Callbacks of MTKVastPlayer.
 */
public interface MTKVastPlayerListener {

    /**
     * The ad is loaded and its video cached; showPlayer() can be called.
     */
    void onPlayerReady();

    /**
     * The VAST response held no playable ad.
     */
    void onPlayerPassback();

    /**
     * Receives the MTKError describing the failure.
     */
    void onPlayerError(MTKError error);

    void onPlayerDidSkip();

    void onPlayerDidFinishPlayback();

    /**
     * The user followed the click-through and the landing screen is shown.
     */
    void onPresentingLandingScreen();

    /**
     * Reports the current time, the total time and a percentage in one call.
     */
    void onPlayerUpdatePlaybackTime(double currentPlaybackTimeMillis, double totalTimeMillis, int percentage);
}
