/*
 * Builds three views into the layout: a full-size VideoView, a text line at the top showing the
 * remaining seconds, and a hidden skip button at the bottom right. Playback is event-driven.
 * onPrepared starts it, and a repeating progress task on the main handler updates the text, fires
 * quartile trackers and reports the time. Completion, error, skip or the landing screen each end
 * playback through finish. mFinished is the shared guard: once it is set, later callbacks and
 * tasks do nothing, so each ending fires its trackers and its listener call at most once.
 */
package com.calterio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.calterio.config.VastPlayerConfiguration;
import com.calterio.logging.MTKLog;
import com.calterio.misc.DownloadTask;
import com.calterio.misc.HttpClient;
import com.calterio.util.AsyncTasks;
import com.calterio.util.vast.VastVideoConfiguration;

import org.apache.http.client.methods.HttpUriRequest;

import java.util.List;

/**
 * Plays the ad's video in the layout with a countdown line and, after the configured delay, a
 * skip button. It calls the ad's tracking URLs: impressions, creativeView and start when playback
 * starts, the quartiles, complete, skip, click and error.
 */
public class VastVideoViewController extends BaseVideoViewController {

    /**
     * Request code sent along with the landing screen so the host can tell that result apart.
     */
    public static final int LANDING_REQUEST_CODE = 1;

    private final VastVideoConfiguration mVast;
    private final VastPlayerConfiguration mConfig;
    private final VideoView mVideoView;
    private final TextView mOverlay;
    private final TextView mSkipButton;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * mStarted makes the start-time trackers fire only on the first onPrepared. mQuartilesFired
     * counts how many of the three quartile events were sent, from 0 to 3.
     */
    private boolean mStarted;
    private boolean mFinished;
    private int mQuartilesFired;

    /**
     * Runs every 250 ms on the main thread until finish removes it or mFinished is set.
     */
    private final Runnable mProgress = new Runnable() {
        @Override
        public void run() {
            if (mFinished) return;
            updateProgress();
            mHandler.postDelayed(this, 250);
        }
    };

    /**
     * Posted once with the skip delay; it does nothing if the ad has already ended.
     */
    private final Runnable mShowSkip = new Runnable() {
        @Override
        public void run() {
            if (!mFinished) mSkipButton.setVisibility(View.VISIBLE);
        }
    };

    public VastVideoViewController(Context context, VastVideoConfiguration vast, VastPlayerConfiguration config, RelativeLayout layout, BaseVideoViewControllerListener listener) {
        super(context, layout, listener);
        mVast = vast;
        mConfig = config;

        mVideoView = new VideoView(context);
        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Added first so that the overlay and the skip button, added later, draw on top of it.
        layout.addView(mVideoView, videoParams);

        mOverlay = new TextView(context);
        mOverlay.setTextColor(Color.WHITE);
        mOverlay.setBackgroundColor(0x77000000);
        mOverlay.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        overlayParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layout.addView(mOverlay, overlayParams);

        mSkipButton = new TextView(context);
        mSkipButton.setText("Skip");
        mSkipButton.setTextColor(Color.WHITE);
        mSkipButton.setBackgroundColor(0xaa000000);
        mSkipButton.setPadding(20, 10, 20, 10);
        mSkipButton.setVisibility(View.GONE);
        RelativeLayout.LayoutParams skipParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        skipParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        skipParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.addView(mSkipButton, skipParams);
        // Skip counts as a user stop: stopPlayer sends the skip trackers and reports a skipped
        // finish.
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlayer();
            }
        });

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                startPlayback();
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Guard so that a completion after a skip or an error reports nothing.
                if (mFinished) return;
                // A last update before finish lets quartiles reached since the last tick still
                // fire, and gives the listener the end position.
                updateProgress();
                finish();
                track(mVast.getTrackers("complete"));
                mListener.onFinish(false);
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (!mFinished) {
                    finish();
                    track(mVast.getErrorTrackers());
                    mListener.onError();
                }
                // Returning true marks the error as handled, so the video view does not also call
                // the completion listener.
                return true;
            }
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) onClick();
                // Consuming every touch and acting only on ACTION_UP makes one tap produce one
                // click.
                return true;
            }
        });

        // Prefers the cached file and falls back to streaming the network URL when no disk copy
        // exists.
        String path = vast.getDiskMediaFileUrl() != null ? vast.getDiskMediaFileUrl() : vast.getNetworkMediaFileUrl();
        mVideoView.setVideoPath(path);
    }

    private void startPlayback() {
        // start runs on every prepare, but the trackers below run only the first time.
        if (mFinished) return;
        mVideoView.start();
        if (mStarted) return;
        mStarted = true;
        track(mVast.getImpressionTrackers());
        track(mVast.getTrackers("creativeView"));
        track(mVast.getTrackers("start"));
        // A negative delay keeps the skip button hidden for the whole ad; a delay of 5, for
        // example, shows it after 5000 ms.
        if (mConfig.getSkipButtonDelay() >= 0) mHandler.postDelayed(mShowSkip, mConfig.getSkipButtonDelay() * 1000L);
        // Posted rather than run directly, so the first tick happens on the next pass of the main
        // loop.
        mHandler.post(mProgress);
    }

    private void updateProgress() {
        int current = mVideoView.getCurrentPosition();
        int total = mVideoView.getDuration();
        // The duration is unknown or zero before the media is ready; returning early avoids
        // dividing by zero.
        if (total <= 0) return;
        // Long math keeps 100 times the position from overflowing; for example, 7500 of 30000 ms
        // gives 25.
        int percentage = (int) (100L * current / total);
        String[] quartiles = { "firstQuartile", "midpoint", "thirdQuartile" };
        // Fires every quartile passed since the last tick, in order. A jump from 10% to 60% sends
        // firstQuartile and then midpoint, leaving the count at 2, so no quartile is sent twice.
        while (mQuartilesFired < 3 && percentage >= 25 * (mQuartilesFired + 1)) {
            track(mVast.getTrackers(quartiles[mQuartilesFired]));
            mQuartilesFired++;
        }
        // The "[remaining]" placeholder in the configured title becomes the whole seconds left,
        // rounded. For example, 30000 total and 7600 current gives 22.4, shown as 22.
        mOverlay.setText(mConfig.getOverlayTitle().replace("[remaining]", String.valueOf(Math.round((total - current) / 1000.0))));
        mListener.onUpdatePlaybackTime(current, total, percentage);
    }

    private void onClick() {
        // Clicks are ignored after the ad has ended or when there is no click-through URL.
        if (mFinished || mVast.getClickThroughUrl() == null) return;
        // Playback pauses while the dialog is open; every outcome except OK resumes it.
        mVideoView.pause();
        try {
            new AlertDialog.Builder(mContext)
                    .setTitle(mConfig.getClickAlertTitle())
                    .setMessage(mConfig.getClickAlertMessage())
                    .setPositiveButton(mConfig.getClickAlertOkButton(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Click trackers are sent only when the user confirms; the landing
                            // screen then opens through the listener.
                            track(mVast.getClickTrackers());
                            Bundle extras = new Bundle();
                            extras.putString(LandingActivity.EXTRA_URL, mVast.getClickThroughUrl());
                            mListener.onStartActivityForResult(LandingActivity.class, LANDING_REQUEST_CODE, extras);
                        }
                    })
                    .setNegativeButton(mConfig.getClickAlertCancelButton(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mVideoView.start();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mVideoView.start();
                        }
                    })
                    .show();
        } catch (RuntimeException e) {
            // If the dialog cannot be shown, playback resumes without the prompt.
            MTKLog.d("Click alert not shown: " + e);
            mVideoView.start();
        }
    }

    private void finish() {
        // The guard is set first so that callbacks still queued see the ad as ended. The pending
        // progress and skip tasks are then removed and the button hidden.
        mFinished = true;
        mHandler.removeCallbacks(mProgress);
        mHandler.removeCallbacks(mShowSkip);
        mSkipButton.setVisibility(View.GONE);
    }

    /**
     * Each URL gets its own DownloadTask on the thread pool with a null listener, so the answers
     * are ignored. An empty list sends nothing.
     */
    @SuppressWarnings("unchecked")
    private void track(List<String> urls) {
        for (String url : urls) {
            // The cast makes the argument match the task's HttpUriRequest parameter type for the
            // generic varargs call.
            AsyncTasks.safeExecuteOnExecutor(new DownloadTask(null), (HttpUriRequest) HttpClient.initializeHttpGet(url));
        }
    }

    /**
     * Ends the ad as skipped.
     */
    public void stopPlayer() {
        // Returns without tracking when the ad has already ended, so a second press does nothing.
        if (mFinished) return;
        finish();
        mVideoView.stopPlayback();
        track(mVast.getTrackers("skip"));
        mListener.onFinish(true);
    }

    /**
     * Ends playback because the landing screen opens; the player reports that itself.
     */
    public void stopPlayerForLanding() {
        // Unlike stopPlayer, this sends no skip trackers and no onFinish. If it runs after the ad
        // has already ended, it only repeats the cleanup.
        finish();
        mVideoView.stopPlayback();
    }
}
