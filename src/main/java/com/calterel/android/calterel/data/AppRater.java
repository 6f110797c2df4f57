/*
 * Counts launches and, once both thresholds are met, shows the rating dialog on every launch until
 * the dont_show_again flag is set.
 */
package com.calterel.android.calterel.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.calterel.android.calterel.manager.AppRaterManager;

/**
 * The old screens' rating prompt: counts launches in the "apprater" preferences (the same file and keys as
 * AppRaterManager) and, once the app has been launched LAUNCHES_UNTIL_PROMPT times over at least
 * DAYS_UNTIL_PROMPT days, asks for a rating with AppRaterManager's dialog, until the user has answered it for good.
 */
public class AppRater {
	private final static int DAYS_UNTIL_PROMPT = 7;
	private final static int LAUNCHES_UNTIL_PROMPT = 7;

	public static void app_launched(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
		// Once the user has answered for good, launches are no longer counted.
		if (prefs.getBoolean("dont_show_again", false)) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();

		// The count includes this launch, so the seventh call stores 7.
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		long date_firstLaunch = prefs.getLong("date_first_launch", 0);
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_first_launch", date_firstLaunch);
		}
		// Written synchronously before the check, so this launch's count and first date are stored
		// whatever the dialog later does.
		editor.commit();

		// Seven days is 604,800,000 ms, worked out as a long; a first launch at time T qualifies
		// from T + 604,800,000 on, once the count is 7 or more.
		if (launch_count >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= date_firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
			AppRaterManager.showRateDialog(mContext, editor);
		}
	}
}
