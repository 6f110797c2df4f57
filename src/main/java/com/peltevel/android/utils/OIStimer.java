/*
 * Measures time left with SystemClock.elapsedRealtime, which counts deep sleep and ignores
 * wall-clock changes. The tick runnable, posted on a main-looper Handler, reports onTick until the
 * end time passes, then calls onFinish and rewinds to the full duration.
 */
package com.peltevel.android.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Countdown timer on the main thread that can be paused: start() after pause() goes on with the
 * time that was left, and cancel() rewinds it to the full duration.
 */
public abstract class OIStimer {

	private final long millisInFuture;
	private final long interval;
	private long remaining;
	private long stopAt;
	private boolean running;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// Stops a tick that was already reposted when onTick called pause or cancel, since
			// their removeCallbacks ran before that postDelayed.
			if (!running) return;
			long left = stopAt - SystemClock.elapsedRealtime();
			if (left <= 0) {
				running = false;
				remaining = millisInFuture;
				onFinish();
			} else {
				remaining = left;
				onTick(left);
				// Waits at most the time left, so onFinish fires near the end rather than up to a
				// whole interval late.
				handler.postDelayed(this, Math.min(interval, left));
			}
		}
	};

	public OIStimer(long millisInFuture, long interval) {
		this.millisInFuture = millisInFuture;
		this.interval = interval;
		this.remaining = millisInFuture;
	}

	public abstract void onFinish();

	public abstract void onTick(long msUntilFinished);

	public void start() {
		if (running) return;
		running = true;
		// E.g. after a pause with 2500 ms left, start sets the end 2500 ms from now, and the first
		// tick runs at once.
		stopAt = SystemClock.elapsedRealtime() + remaining;
		handler.post(tick);
	}

	public void pause() {
		if (!running) return;
		running = false;
		handler.removeCallbacks(tick);
		remaining = Math.max(0, stopAt - SystemClock.elapsedRealtime());
	}

	public void cancel() {
		running = false;
		handler.removeCallbacks(tick);
		remaining = millisInFuture;
	}
}
