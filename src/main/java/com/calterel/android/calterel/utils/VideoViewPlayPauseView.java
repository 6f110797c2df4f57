/*
 * A VideoView that reports starts, pauses and playback position to one listener. start and pause
 * notify the listener and switch a main-thread timer on or off. While the timer is on, it posts
 * itself every TICK_MS and reports the current position whenever the video is playing. The started
 * flag survives pauses and changes back only through setStarted.
 */
package com.calterel.android.calterel.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that tells its listener when playback starts or pauses and, while the timer runs, the playback
 * position (milliseconds) twice a second.
 */
public class VideoViewPlayPauseView extends VideoView {

    public interface PlayPauseListener {
        void onPlay(VideoViewPlayPauseView view);

        void onPause();

        void onSecondElapsed(int positionMs);
    }

    private static final long TICK_MS = 500;

    /**
     * Bound to the main looper, so ticks and listener calls run on the UI thread whichever thread
     * starts the timer.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlayPauseListener listener;
    private boolean started;
    private boolean timerRunning;

    /**
     * Re-posts itself after each run, forming one chain of calls that lasts as long as
     * timerRunning stays true.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Checked first, so a run already queued when the timer stopped ends the chain instead
            // of posting again.
            if (!timerRunning) {
                return;
            }
            // While paused or buffering nothing is reported, but the chain keeps going so reports
            // resume with playback.
            if (listener != null && isPlaying()) {
                listener.onSecondElapsed(getCurrentPosition());
            }
            handler.postDelayed(this, TICK_MS);
        }
    };

    public VideoViewPlayPauseView(Context context) {
        super(context);
    }

    public VideoViewPlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayPauseListener(PlayPauseListener listener) {
        this.listener = listener;
    }

    /**
     * Whether playback has started since the video was set or last completed.
     */
    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public void start() {
        super.start();
        // Set on every start and left true by pause, so isStarted stays true through later pauses.
        started = true;
        if (listener != null) {
            listener.onPlay(this);
        }
        startTimer();
    }

    @Override
    public void pause() {
        super.pause();
        stopTimer();
        if (listener != null) {
            listener.onPause();
        }
    }

    public void startTimer() {
        // The guard keeps a second call from posting a second chain, which would double the report
        // rate.
        if (!timerRunning) {
            timerRunning = true;
            handler.post(tick);
        }
    }

    public void stopTimer() {
        timerRunning = false;
        // Removes any queued tick, so none runs after stopping.
        handler.removeCallbacks(tick);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the chain when the view leaves the window, so the handler no longer posts for a
        // detached view.
        stopTimer();
        super.onDetachedFromWindow();
    }
}
