package com.calterel.android.calterel.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;

import com.calterel.android.calterel.R;

public class ScreenUtils {

	/** PPI at or above which a screen counts as high density. */
	private static float HIGH_DENSITY_THRESHOLD = 400;

	public static float getRealPpi(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Average of physical x and y dpi: 401 and 403 give 402, which counts as high density.
		return (dm.xdpi + dm.ydpi) / 2f;
	}

	/** Returns true if the diagonal screen size is at least 6.3 inches (phablet / tablet). */
	public static boolean isBigDevice(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Physical inches from the real dpi: 1080x2340 px at 400 dpi gives 2.7 x 5.85 in and a
		// diagonal of about 6.44, so the device is big.
		float widthInches  = dm.widthPixels  / dm.xdpi;
		float heightInches = dm.heightPixels / dm.ydpi;
		// Diagonals from 6.0 up to 6.3 are neither small nor big.
		return Math.sqrt(widthInches * widthInches + heightInches * heightInches) >= 6.3;
	}

	/** Returns true if the device PPI is at or above the high-density threshold. */
	public static boolean isHighDensity(Context context) {
		return getRealPpi(context) >= HIGH_DENSITY_THRESHOLD;
	}

	/**
	 * Returns true if the device PPI is below the high-density threshold.
	 */
	public static boolean isLowDensity(Context context) {
		// Exact complement of isHighDensity.
		return getRealPpi(context) < HIGH_DENSITY_THRESHOLD;
	}

	/** Returns true if the diagonal screen size is less than 6.0 inches (small phone). */
	public static boolean isSmallDevice(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		float widthInches  = dm.widthPixels  / dm.xdpi;
		float heightInches = dm.heightPixels / dm.ydpi;
		return Math.sqrt(widthInches * widthInches + heightInches * heightInches) < 6;
	}

	/** Locks the activity to portrait on phones; on tablets the orientation follows the user's preference. */
	public static void setOrientationByDevice(Activity activity) {
	    // Decided by the isTablet resource, not by the diagonal computed above.
	    if (!activity.getResources().getBoolean(R.bool.isTablet)) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
	}

	/** Lets the activity orientation follow the user's preference. */
	public static void unlockOrientation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}

}
