package com.calterel.android.calterel.widget;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Persists the user-selected auto-refresh period, the last refresh time and
 * the data time for each installed widget.
 */
public class WidgetUpdateSettings {

	public static final int FREQUENCY_30_MINUTES = 30;
	public static final int FREQUENCY_1_HOUR = 60;
	public static final int FREQUENCY_3_HOURS = 180;
	public static final int FREQUENCY_6_HOURS = 360;
	public static final int DEFAULT_FREQUENCY_MINUTES = FREQUENCY_1_HOUR;

	private static final long MINUTE_MILLIS = 60L * 1000L;
	/** Tolerance for a run that starts a few minutes early. */
	private static final long DUE_TOLERANCE_MILLIS = 5L * MINUTE_MILLIS;

	/**
	 * Each key is suffixed with the widget id, e.g. "widget_update_frequency_42".
	 */
	private static final String PREF_FREQUENCY = "widget_update_frequency_";
	private static final String PREF_LAST_REFRESH = "widget_last_refresh_";
	private static final String PREF_DATA_TIME = "widget_data_time_";

	/**
	 * Removes all three per-widget entries in one edit.
	 */
	public static void clear(Context context, int appWidgetId) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.remove(PREF_FREQUENCY + appWidgetId)
				.remove(PREF_LAST_REFRESH + appWidgetId)
				.remove(PREF_DATA_TIME + appWidgetId)
				.apply();
	}

	/** Data time stored for this widget, or null. */
	public static String getDataTime(Context context, int appWidgetId) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PREF_DATA_TIME + appWidgetId, null);
	}

	/**
	 * A stored value outside the four periods reads as 60.
	 */
	public static int getFrequencyMinutes(Context context, int appWidgetId) {
		return sanitizeFrequency(PreferenceManager.getDefaultSharedPreferences(context)
				.getInt(PREF_FREQUENCY + appWidgetId, DEFAULT_FREQUENCY_MINUTES));
	}

	public static long getLastRefresh(Context context, int appWidgetId) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getLong(PREF_LAST_REFRESH + appWidgetId, 0L);
	}

	/**
	 * Due if never refreshed, if the clock went back, or once the configured
	 * interval less the tolerance has passed since the last refresh.
	 */
	public static boolean isUpdateDue(Context context, int appWidgetId) {
		long lastRefresh = getLastRefresh(context, appWidgetId);
		// 0 is the default for a widget never refreshed.
		if (lastRefresh <= 0L) {
			return true;
		}

		long elapsed = System.currentTimeMillis() - lastRefresh;
		// Negative elapsed means the clock moved back.
		if (elapsed < 0L) {
			return true;
		}
		long dueAfter = getFrequencyMinutes(context, appWidgetId) * MINUTE_MILLIS;
		// E.g. 60 min: 3,600,000 - 300,000 = 3,300,000 ms, so due after 55 min. With 30 min, due
		// after 25.
		return elapsed >= dueAfter - DUE_TOLERANCE_MILLIS;
	}

	/**
	 * Stores the data time, trimmed.
	 */
	public static void setDataTime(Context context, int appWidgetId, String dataTime) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(PREF_DATA_TIME + appWidgetId, dataTime != null ? dataTime.trim() : null)
				.apply();
	}

	public static void setFrequencyMinutes(Context context, int appWidgetId, int minutes) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt(PREF_FREQUENCY + appWidgetId, sanitizeFrequency(minutes))
				.apply();
	}

	public static void setLastRefresh(Context context, int appWidgetId, long timestamp) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putLong(PREF_LAST_REFRESH + appWidgetId, timestamp)
				.apply();
	}

	/**
	 * Only 30, 60, 180 and 360 are kept. Anything else becomes 60.
	 */
	private static int sanitizeFrequency(int minutes) {
		switch (minutes) {
			case FREQUENCY_30_MINUTES:
			case FREQUENCY_1_HOUR:
			case FREQUENCY_3_HOURS:
			case FREQUENCY_6_HOURS:
				return minutes;
			default:
				return DEFAULT_FREQUENCY_MINUTES;
		}
	}
}
