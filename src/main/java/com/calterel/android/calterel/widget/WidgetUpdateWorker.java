package com.calterel.android.calterel.widget;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs one widget refresh pass over one or all providers, waiting on each provider's completion
 * listener in turn.
 */
public class WidgetUpdateWorker extends Worker {

    /** Data update mode of a refresh request. */
    static final int MODE_DUE = 0;
    static final int MODE_FORCED = 1;
    static final int MODE_MANUAL = 2;

    private static final String KEY_MODE = "mode";
    private static final String KEY_WIDGET_IDS = "widget_ids";
    private static final String KEY_PROVIDER = "provider_class";

    //Backoff applied between retries when a round fails.
    private static final long BACKOFF_DELAY_MILLIS = 5 * 60_000L;
    //After this many attempts a failed round is no longer retried.
    private static final int MAX_RUN_ATTEMPTS = 3;
    //Longest wait for a single provider round.
    private static final long PROVIDER_TIMEOUT_MILLIS = 90_000L;
    //Budget shared by all provider rounds of one run.
    private static final long ROUND_TIMEOUT_MILLIS = 5 * 60_000L;

    /**
     * A provider calls this when its round ends. The worker blocks until it fires or the round
     * times out.
     */
    interface UpdateCompletionListener {
        void onUpdatesFinished(boolean hadError, int widgetsUpdated);
    }

    public WidgetUpdateWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Input data for a due refresh of every provider.
     */
    static Data dueUpdateDataForAllProviders() {
        return new Data.Builder()
                .putInt(KEY_MODE, MODE_DUE)
                .build();
    }

    /** Enqueues a one-time due refresh of every provider; KEEP leaves an already pending one in place. */
    static void enqueueDueUpdateForAllProviders(Context context) {
        // This path gives its own name because uniqueName needs a non-null provider class.
        enqueue(context, null, null, MODE_DUE, "widget_update_due_all_providers", ExistingWorkPolicy.KEEP);
    }

    static void enqueueDueUpdate(Context context, Class<?> providerClass) {
        enqueue(context, providerClass, null, MODE_DUE, uniqueName("due", providerClass, 0), ExistingWorkPolicy.KEEP);
    }

    static void enqueueForcedUpdate(Context context, Class<?> providerClass, int[] widgetIds) {
        if (widgetIds == null || widgetIds.length == 0) return;
        // One name per provider with REPLACE: a newer forced request replaces a pending one, ids
        // included.
        enqueue(context, providerClass, widgetIds, MODE_FORCED, uniqueName("forced", providerClass, 0), ExistingWorkPolicy.REPLACE);
    }

    /**
     * Refresh of a single widget: unique per widget, so a new request replaces a pending one for the
     * same widget without touching the others.
     */
    static void enqueueManualRefresh(Context context, Class<?> providerClass, int widgetId) {
        // 0 is AppWidgetManager.INVALID_APPWIDGET_ID, so no request is made for it.
        if (widgetId == 0) return;
        enqueue(context, providerClass, new int[]{widgetId}, MODE_MANUAL, uniqueName("manual", providerClass, widgetId), ExistingWorkPolicy.REPLACE);
    }

    private static String uniqueName(String type, Class<?> providerClass, int widgetId) {
        String name = "widget_update_" + type + "_" + providerClass.getName();
        // Widget id 0 drops the suffix, e.g. "widget_update_due_<class>" against
        // "widget_update_manual_<class>_42".
        return widgetId != 0 ? name + "_" + widgetId : name;
    }

    private static void enqueue(Context context, Class<?> providerClass, int[] widgetIds, int mode, String uniqueName, ExistingWorkPolicy existingWorkPolicy) {
        try {
            Data.Builder data = new Data.Builder().putInt(KEY_MODE, mode);
            if (widgetIds != null) {
                data.putIntArray(KEY_WIDGET_IDS, widgetIds);
            }
            if (providerClass != null) {
                data.putString(KEY_PROVIDER, providerClass.getName());
            }

            OneTimeWorkRequest.Builder request = new OneTimeWorkRequest.Builder(WidgetUpdateWorker.class)
                    .setInputData(data.build())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, BACKOFF_DELAY_MILLIS, TimeUnit.MILLISECONDS);

            // Only due refreshes wait for a network; forced and manual ones have no such
            // constraint.
            if (mode == MODE_DUE) {
                request.setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build());
            }

            WorkManager.getInstance(context.getApplicationContext())
                    .enqueueUniqueWork(uniqueName, existingWorkPolicy, request.build());
        } catch (Exception e) {
            // Failures are reported, never thrown, so callers need no handling of their own.
            report(e);
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        // Input without a mode is treated as a due refresh.
        int mode = getInputData().getInt(KEY_MODE, MODE_DUE);
        int[] widgetIds = getInputData().getIntArray(KEY_WIDGET_IDS);
        String onlyProviderClass = getInputData().getString(KEY_PROVIDER);

        // No provider key means every registered provider, iterated over a copy of the list.
        List<String> providerClassNames = onlyProviderClass != null
                ? Collections.singletonList(onlyProviderClass)
                : new ArrayList<>(WidgetNotification.getProviderClassNames());

        // Explicit widget ids apply only when a single provider is targeted.
        int[] explicitIds = onlyProviderClass != null ? widgetIds : null;

        boolean failed = false;
        // One deadline for the whole run: later providers get only what earlier ones left.
        long deadline = SystemClock.elapsedRealtime() + ROUND_TIMEOUT_MILLIS;
        for (String providerClassName : providerClassNames) {
            if (isStopped()) {
                // A stopped run is retried rather than counted as failed.
                return Result.retry();
            }
            long remaining = deadline - SystemClock.elapsedRealtime();
            if (remaining <= 0) {
                //tutti i provider saltati non sono round riusciti: niente fallimento silenzioso.
                failed = true;
                break;
            }
            // Each round waits at most 90 s but never past the run deadline; e.g. with 4 min
            // already used, only 60 s remain.
            boolean ok = updateProvider(providerClassName, mode, explicitIds, Math.min(PROVIDER_TIMEOUT_MILLIS, remaining));
            if (!ok) {
                failed = true;
            }
        }

        // Any failed or skipped round fails the whole run, even if other providers succeeded.
        return failed ? outcomeOfFailure() : Result.success();
    }

    /**
     * Runs a single provider round, waiting for its completion listener until the per-round
     * deadline.
     */
    private boolean updateProvider(String providerClassName, int mode, int[] widgetIds, long timeoutMillis) {
        BaseAppWidgetProvider provider;
        try {
            // The class needs a no-argument constructor and must extend BaseAppWidgetProvider, or
            // the lookup or cast throws.
            Class<?> providerClass = Class.forName(providerClassName);
            Constructor<?> constructor = providerClass.getDeclaredConstructor();
            provider = (BaseAppWidgetProvider) constructor.newInstance();
        } catch (Exception e) {
            // provider non riconoscibile a runtime: non e' un fallimento su cui riprovare.
            report(e);
            return true;
        }

        // The listener may fire on another thread; the latch and atomics carry its results back
        // here.
        CountDownLatch finished = new CountDownLatch(1);
        AtomicBoolean failed = new AtomicBoolean(false);
        AtomicInteger updated = new AtomicInteger(0);

        try {
            provider.runUpdates(getApplicationContext(), mode, widgetIds, (hadError, widgetsUpdated) -> {
                failed.set(hadError);
                updated.set(widgetsUpdated);
                finished.countDown();
            });
        } catch (Exception e) {
            report(e);
            // A provider that throws while starting its round counts as failed, with no widgets
            // updated.
            reportRound(providerClassName, mode, true, 0);
            return false;
        }

        try {
            if (!finished.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                // nessuna risposta entro il tempo: il round conta come fallito.
                reportRound(providerClassName, mode, true, updated.get());
                return false;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the interruption stays visible to the caller.
            Thread.currentThread().interrupt();
            return false;
        }

        reportRound(providerClassName, mode, failed.get(), updated.get());
        return !failed.get();
    }

    /**
     * Resolves a failed round: retried with exponential backoff until MAX_RUN_ATTEMPTS is reached,
     * then given up.
     */
    private Result outcomeOfFailure() {
        // getRunAttemptCount starts at 0: attempts 0 and 1 retry and attempt 2 gives up, so there
        // are at most three runs.
        if (getRunAttemptCount() + 1 >= MAX_RUN_ATTEMPTS) {
            return Result.failure();
        }
        return Result.retry();
    }

    /**
     * Reports the outcome of a provider round to the widget update analytics.
     */
    private void reportRound(String providerClassName, int mode, boolean failed, int widgetsUpdated) {
        WidgetUpdateAnalytics.reportRound(providerClassName, mode, failed, widgetsUpdated, getRunAttemptCount());
    }

    private static void report(Throwable t) {
        try {
            FirebaseCrashlytics.getInstance().recordException(t);
        } catch (Exception ignored) {
            // Crashlytics may be unavailable: never block the worker.
        }
    }

}
