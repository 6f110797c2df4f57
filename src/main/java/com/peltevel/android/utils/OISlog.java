/*
 * Sends the player's log lines to android.util.Log under one tag, with one method per level.
 * String.valueOf makes a null message print as "null" instead of failing.
 */
package com.peltevel.android.utils;

import android.util.Log;

/**
 * Log output of the player, under one tag.
 */
public class OISlog {

	private static final String TAG = "OIS";

	public static void d(String message) {
		Log.d(TAG, String.valueOf(message));
	}

	public static void e(String message) {
		Log.e(TAG, String.valueOf(message));
	}

	public static void i(String message) {
		Log.i(TAG, String.valueOf(message));
	}

	public static void w(String message) {
		Log.w(TAG, String.valueOf(message));
	}
}
