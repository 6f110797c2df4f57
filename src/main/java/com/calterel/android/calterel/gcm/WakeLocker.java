/*
 * Static holder for one partial wake lock, which keeps the CPU running while the screen may stay
 * off. The lock is shared by every caller in the process.
 */
package com.calterel.android.calterel.gcm;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the device awake while a received push message is shown: acquire() takes one wake lock (replacing any
 * still held), release() lets it go.
 */
public abstract class WakeLocker {
	private static PowerManager.WakeLock wakeLock;

	public static void acquire(Context context) {
		if (wakeLock != null) {
			// Releasing the previous lock first keeps at most one held.
			wakeLock.release();
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "calterel:WakeLock");
		wakeLock.acquire();
	}

	public static void release() {
		if (wakeLock != null) {
			wakeLock.release();
		}
		// Clearing the field makes a second release() do nothing instead of releasing an already
		// released lock.
		wakeLock = null;
	}
}
