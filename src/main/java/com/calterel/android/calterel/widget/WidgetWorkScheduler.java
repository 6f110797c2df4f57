/*
 * Keeps WorkManager's periodic widget refresh in step with the placed widgets. reschedule scans
 * each provider's active widgets for the smallest per-widget frequency, caps it and enqueues the
 * unique periodic job. cancel drops the job and the stored interval. The last enqueued interval
 * lives in default shared preferences, so an unchanged interval keeps the pending job. Exceptions
 * in either entry point are sent to Crashlytics and swallowed.
 */
package com.calterel.android.calterel.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.TimeUnit;

/**
 * Keeps a single periodic WorkManager job matching the shortest refresh frequency among all placed
 * widgets, capped at MAX_INTERVAL_MINUTES. When no widget is placed the schedule is cancelled.
 */
final class WidgetWorkScheduler {

    private static final String PERIODIC_WORK_NAME = "widget_periodic_update";
    /**
     * Holds the interval last enqueued. Removing it in cancel makes the next reschedule compare
     * against 0, so that call always uses UPDATE.
     */
    private static final String PREF_SCHEDULED_INTERVAL_MINUTES = "widget_scheduled_interval_minutes";

    /**
     * Example: if the shortest widget frequency is 120 minutes, the job still runs every 60.
     */
    private static final int MAX_INTERVAL_MINUTES = 60;
    private static final long MINUTE_MILLIS = 60_000L;
    private static final long BACKOFF_DELAY_MILLIS = 5 * 60_000L;
    //Smallest flex interval used for the periodic work.
    private static final long MIN_FLEX_MILLIS = 5 * 60_000L;

    private WidgetWorkScheduler() {
    }

    static void reschedule(Context context) {
        try {
            Context appContext = context.getApplicationContext();
            int minutes = shortestFrequencyMinutes(appContext);
            // Zero means no placed widget was found, so the job and the stored interval are
            // dropped instead of scheduling anything.
            if (minutes <= 0) {
                cancel(appContext);
                return;
            }
            if (minutes > MAX_INTERVAL_MINUTES) minutes = MAX_INTERVAL_MINUTES;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            //UPDATE only when the interval differs from the one last scheduled, otherwise KEEP the
            //existing work.
            ExistingPeriodicWorkPolicy policy = prefs.getInt(PREF_SCHEDULED_INTERVAL_MINUTES, 0) != minutes
                    ? ExistingPeriodicWorkPolicy.UPDATE
                    : ExistingPeriodicWorkPolicy.KEEP;

            // Flex is a quarter of the period but never under five minutes. 60 minutes gives a
            // 3,600,000 ms period with 900,000 ms flex. 15 minutes gives a quarter of 225,000 ms,
            // which is raised to 300,000.
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                    WidgetUpdateWorker.class,
                    minutes * MINUTE_MILLIS, TimeUnit.MILLISECONDS,
                    Math.max(MIN_FLEX_MILLIS, (minutes * MINUTE_MILLIS) / 4), TimeUnit.MILLISECONDS)
                    .setInputData(WidgetUpdateWorker.dueUpdateDataForAllProviders())
                    .setConstraints(new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, BACKOFF_DELAY_MILLIS, TimeUnit.MILLISECONDS)
                    .build();

            WorkManager.getInstance(appContext)
                    .enqueueUniquePeriodicWork(PERIODIC_WORK_NAME, policy, request);

            // Saved only after the enqueue call returns, so a throwing enqueue leaves the
            // previously stored interval in place.
            prefs.edit().putInt(PREF_SCHEDULED_INTERVAL_MINUTES, minutes).apply();
        } catch (Exception e) {
            report(e);
        }
    }

    static void cancel(Context context) {
        try {
            Context appContext = context.getApplicationContext();
            WorkManager.getInstance(appContext).cancelUniqueWork(PERIODIC_WORK_NAME);
            PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                    .remove(PREF_SCHEDULED_INTERVAL_MINUTES)
                    .apply();
        } catch (Exception e) {
            report(e);
        }
    }

    /** Smallest refresh frequency (minutes) among all placed widgets, 0 if none is placed. */
    private static int shortestFrequencyMinutes(Context appContext) {
        // Zero doubles as "nothing seen yet", so the first widget's frequency is always taken.
        // With frequencies 30, 15 and 60 the value goes 30, 15, 15.
        int shortest = 0;
        for (String className : WidgetNotification.getProviderClassNames()) {
            try {
                // Class.forName throws for a name that can not be loaded. The catch below then
                // skips that provider and keeps scanning the rest.
                int[] widgetIds = WidgetNotification.getActiveWidgetIds(appContext, Class.forName(className));
                if (widgetIds == null) continue;
                for (int widgetId : widgetIds) {
                    int minutes = WidgetUpdateSettings.getFrequencyMinutes(appContext, widgetId);
                    if (shortest == 0 || minutes < shortest) {
                        shortest = minutes;
                    }
                }
            } catch (Exception ignored) {
                // providers that can not be resolved are skipped.
            }
        }
        return shortest;
    }

    private static void report(Throwable t) {
        try {
            FirebaseCrashlytics.getInstance().recordException(t);
        } catch (Exception ignored) {
        }
    }
}
