/*
 * Static helpers that report whether the system may hold back the app's background work, and build
 * an intent for the app's own details page in system settings.
 */
package com.calterel.android.calterel.widget;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * Checks battery optimization and background restrictions for the app and
 * opens its settings page.
 */
final class WidgetBatteryRestriction {

	private WidgetBatteryRestriction() {
	}

	static Intent createAppSettingsIntent(Context context) {
		return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", context.getPackageName(), null));
	}

	static boolean isRestricted(Context context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Not being exempt from battery optimization counts as restricted by itself; a null
		// PowerManager skips this test.
		if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
			return true;
		}

		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// isBackgroundRestricted exists only from API 28, so older devices are judged by the
		// battery-optimization test alone.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
				&& activityManager != null
				&& activityManager.isBackgroundRestricted();
	}
}
