package com.calrolin.bdarenaconnector.utils;

import android.util.Log;

/**
 * Debug logging that each connector switches on or off through its console-log setting.
 */
public class BDLogger {

	public static void d(String tag, String msg, boolean enabled) {
		if (enabled)
			Log.d(tag, msg);
	}
}
