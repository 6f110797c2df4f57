/*
 * Holds the table of widget provider classes with their request codes and runs background widget
 * refreshes. refreshWidgets queues one task on a single-thread executor that reports staleness,
 * cancels any still-registered AUTO_UPDATE alarm broadcasts once, reschedules periodic work and
 * enqueues due updates for every provider. The provider table is shared with WidgetUpdateAnalytics
 * through getProviderClassNames.
 */
package com.calterel.android.calterel.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Elenco dei provider dei widget e refresh in background dei widget attivi.
 */
public class WidgetNotification {

	private static final String PREF_LEGACY_ALARMS_CANCELLED = "widget_legacy_alarms_cancelled";
	/**
	 * One worker thread, so refresh rounds run one at a time in the order they were submitted.
	 */
	private static final ExecutorService refreshExecutor = Executors.newSingleThreadExecutor();

	/**
	 * A TreeMap keyed by class name, so iteration is in alphabetical order; the values are the
	 * request codes used to match pending intents.
	 */
	private static TreeMap<String, Integer> providers = new TreeMap<>();

	static {
		providers.put(ExtraLargeAppWidgetProvider.class.getName(), 191001);
		providers.put(LargeNoClockAppWidgetProvider.class.getName(), 191002);
		providers.put(MediumAppWidgetProvider.class.getName(), 191003);
		providers.put(MiniAppWidgetProvider.class.getName(), 191004);
		providers.put(LargeClockAppWidgetProvider.class.getName(), 191005);
		providers.put(calteRelClockWidget.class.getName(), 191006);
		providers.put(calteRelClockMediumWidget.class.getName(), 191007);
		providers.put(calteRelMiniWidget.class.getName(), 191008);
	}

	private static void cancelLegacyAlarms(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The flag makes the cancelling pass run at most once per app data set.
		if (prefs.getBoolean(PREF_LEGACY_ALARMS_CANCELLED, false)) {
			return;
		}

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for (String provider : providers.keySet()) {
			try {
				Class<?> providerClass = Class.forName(provider);
				// FLAG_NO_CREATE returns an existing matching PendingIntent or null without
				// creating one, and a match needs the same request code and action as when the
				// alarm was set.
				PendingIntent intent = PendingIntent.getBroadcast(context, providers.get(provider),
						new Intent(context, providerClass).setAction("com.calterel.android.calterel.widget.AUTO_UPDATE"),
						PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
				if (intent == null) {
					continue;
				}
				alarmManager.cancel(intent);
				intent.cancel();
			} catch (Exception e) {
				// Ignorato: si passa al provider successivo.
			}
		}
		// Set even if some providers threw, so failed lookups are not retried.
		prefs.edit().putBoolean(PREF_LEGACY_ALARMS_CANCELLED, true).apply();
	}

	public static int[] getActiveWidgetIds(Context context, Class provider) {
		// Returns the ids of every placed instance of that provider class.
		return AppWidgetManager.getInstance(context)
				.getAppWidgetIds(new ComponentName(context, provider));
	}

	static Set<String> getProviderClassNames() {
		// Callers get a read-only view of the keys and cannot change the table through it.
		return Collections.unmodifiableSet(providers.keySet());
	}

	static void refreshWidgets(Context context, String trigger) {
		try {
			// The application context goes to the background task, so the queued work holds no
			// reference to an activity.
			Context appContext = context.getApplicationContext();
			refreshExecutor.execute(() -> {
				try {
					WidgetUpdateAnalytics.reportStaleness(appContext, trigger);
					cancelLegacyAlarms(appContext);
					WidgetWorkScheduler.reschedule(appContext);
					WidgetUpdateWorker.enqueueDueUpdateForAllProviders(appContext);
				} catch (Exception e) {
					// Refresh best-effort.
				}
			});
		} catch (Exception e) {
			// Refresh best-effort.
		}
	}

	/**
	 * Refresh best-effort dei widget all'apertura dell'applicazione.
	 */
	public static void refreshWidgetsOnAppLaunch(Context context) {
		refreshWidgets(context, WidgetUpdateAnalytics.TRIGGER_APP_LAUNCH);
	}

}
