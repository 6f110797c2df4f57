/*
 * Replaces the process-wide uncaught exception handler with one that wraps the handler that was
 * there before. For each uncaught throwable, it walks the throwable and its causes twice: once
 * looking for a stack frame whose file name contains the Dynamite module string, and once looking
 * for a message that contains one of the GL failure texts. Only when both are found is the crash
 * reported to Crashlytics and swallowed. In every other case the throwable goes to the earlier
 * handler, or the process is killed. The static installed flag makes install effective once per
 * process.
 */
package com.calterel.android.calterel.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.tinylog.Logger;

/**
 * Contains uncaught crashes that come from the Maps Dynamite renderer module
 * (policy_maps_core_dynamite) and carry a GL shader failure message: they are
 * recorded to Crashlytics as non-fatal instead of killing the process.
 *
 * Every other throwable is passed to the previously installed default handler
 * unchanged; without one, the process is killed.
 */
public class MapsDynamiteCrashGuard {

    private static final String TAG = "MAPS_DYNAMITE_GUARD";
    private static final String DYNAMITE_MODULE = "policy_maps_core_dynamite";
    /**
     * Each walk looks at no more than 10 throwables: the top one and up to nine causes. This ends
     * scans of very long chains and of cycles longer than one link.
     */
    private static final int MAX_CAUSE_DEPTH = 10;
    /**
     * Used only when no handler was installed before the guard.
     */
    private static final int EXIT_CODE_NO_HANDLER = 10;

    /**
     * All three keys are set before the exception is recorded, so they go with that report. The
     * network key takes one of "wifi", "cellular", "ethernet", "offline" or "unknown".
     */
    private static final String CRASHLYTICS_KEY_GUARDED = "guarded_maps_dynamite_crash";
    private static final String CRASHLYTICS_KEY_THREAD = "guarded_crash_thread";
    private static final String CRASHLYTICS_KEY_NETWORK = "guarded_crash_network";

    // GL failure messages that mark a crash as guarded.
    private static final String[] GL_FAILURES = {
            "glLinkProgram failed",
            "glCreateShader failed",
            "glCompileShader failed",
    };

    /**
     * Stays false after a call with a null context, so a later call can still install the guard.
     */
    private static volatile boolean installed = false;

    private MapsDynamiteCrashGuard() {}

    /**
     * Installs the guard as the default UncaughtExceptionHandler, wrapping the
     * previous one. Repeated calls are no-ops.
     */
    public static void install(Context appContext) {
        if (installed || appContext == null) return;
        installed = true;

        // The application context lives as long as the process, so the handler never keeps the
        // caller's activity or service alive.
        final Context context = appContext.getApplicationContext();
        // This must be read before the replacement below. Read afterwards, it would be the guard
        // itself, and delegating would loop.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            // Becomes true only after recordNonFatal returns. If reporting throws partway through,
            // the crash still takes the normal path.
            boolean contained = false;
            try {
                if (isGuardedDynamiteGlCrash(throwable)) {
                    recordNonFatal(context, thread, throwable);
                    contained = true;
                }
            } catch (Throwable guardFailure) {
                // Never let the guard itself make the crash worse: if reporting
                // fails, fall through to the normal path below.
                recordGuardFailure(guardFailure);
            }

            // Returning here, without calling the earlier handler or killing the process, is what
            // keeps the process running after a matched crash.
            if (contained) {
                return;
            }

            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            } else {
                // With no earlier handler there is nothing to delegate to, so the process is
                // killed and exits with code 10.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(EXIT_CODE_NO_HANDLER);
            }
        });
    }

    /**
     * The two walks are independent. The Dynamite frame can sit on one throwable in the chain and
     * the GL message on another, and the crash still matches.
     */
    private static boolean isGuardedDynamiteGlCrash(Throwable throwable) {
        return hasDynamiteFrame(throwable) && hasGlFailureMessage(throwable);
    }

    private static boolean hasDynamiteFrame(Throwable throwable) {
        int depth = 0;
        for (Throwable current = throwable; current != null && depth < MAX_CAUSE_DEPTH; current = nextCause(current), depth++) {
            StackTraceElement[] frames = current.getStackTrace();
            if (frames == null) continue;
            for (StackTraceElement frame : frames) {
                String fileName = frame.getFileName();
                // Matching is by substring of the frame's file name, not its class name. Frames
                // that report no file name are skipped.
                if (fileName != null && fileName.contains(DYNAMITE_MODULE)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasGlFailureMessage(Throwable throwable) {
        int depth = 0;
        for (Throwable current = throwable; current != null && depth < MAX_CAUSE_DEPTH; current = nextCause(current), depth++) {
            String message = current.getMessage();
            if (message == null) continue;
            for (String fragment : GL_FAILURES) {
                // This is a case-sensitive substring test, so a message such as "glCompileShader
                // failed: <log>" matches.
                if (message.contains(fragment)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Throwable nextCause(Throwable current) {
        Throwable cause = current.getCause();
        // A throwable that names itself as its cause ends the walk here. Longer cycles are ended
        // by the depth cap.
        return cause == current ? null : cause;
    }

    private static void recordNonFatal(Context context, Thread thread, Throwable throwable) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey(CRASHLYTICS_KEY_GUARDED, true);
        crashlytics.setCustomKey(CRASHLYTICS_KEY_THREAD, thread != null ? thread.getName() : "unknown");
        crashlytics.setCustomKey(CRASHLYTICS_KEY_NETWORK, networkState(context));
        crashlytics.recordException(throwable);

        Logger.warn(throwable, "[" + TAG + "] contained maps dynamite GL crash");
    }

    /**
     * This method never throws; any failure yields "unknown". A missing network or missing
     * capabilities give "offline". Transports are tested in the order wifi, cellular, ethernet, so
     * a network that reports both wifi and cellular is reported as "wifi".
     */
    private static String networkState(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return "unknown";
            Network network = cm.getActiveNetwork();
            if (network == null) return "offline";
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps == null) return "offline";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
            return "unknown";
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    /**
     * Any failure while reporting is swallowed, so the handler can still go on to delegate or kill
     * the process.
     */
    private static void recordGuardFailure(Throwable guardFailure) {
        try {
            FirebaseCrashlytics.getInstance().recordException(guardFailure);
        } catch (Throwable ignored) {
            // Nothing more we can safely do here.
        }
    }
}
