/*
 * Static helpers: one joins two string arrays into a new array, the other turns a colon-separated
 * clock time into seconds.
 */
package com.peltevel.android.utils;

/**
 * Small helpers for the ad call lists of OISconfig.
 */
public class OIShelper {

	/**
	 * Returns a new array holding the entries of a followed by those of b. A null array counts as
	 * empty.
	 */
	public static String[] mergeArrays(String[] a, String[] b) {
		if (a == null) a = new String[0];
		if (b == null) b = new String[0];
		String[] merged = new String[a.length + b.length];
		System.arraycopy(a, 0, merged, 0, a.length);
		System.arraycopy(b, 0, merged, a.length, b.length);
		return merged;
	}

	/**
	 * Converts "HH:MM:SS" (also "MM:SS" or "SS") to seconds. For example, "01:02:03" gives 3723.
	 */
	public static int HHMMSStoSec(String time) {
		int seconds = 0;
		// Each part multiplies the running sum by 60 before adding itself, so "2:30" gives 2*60+30
		// = 150. A non-numeric part makes Integer.parseInt throw NumberFormatException out of the
		// method.
		for (String part : time.trim().split(":")) {
			seconds = seconds * 60 + Integer.parseInt(part.trim());
		}
		return seconds;
	}
}
