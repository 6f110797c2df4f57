/*
 * Attaches context to a caught web service exception and records it with Crashlytics as non-fatal.
 * The tracker names and each request property become custom keys before the exception is recorded,
 * so this report carries them.
 */
package com.calterel.android.calterel.manager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Map;

/**
 * Reports web service failures (no connection, unreadable answer) to Crashlytics as non-fatal exceptions, with the
 * tracker names and the request properties as custom keys.
 */
public final class CrashlyticsManager {

    private CrashlyticsManager() {
    }

    public static void nessunaConnessioneTrace(String[] trackerStringArray, Map<String, Object> properties, Exception exception) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        if (trackerStringArray != null) {
            // Example: {"meteo", "home"} becomes "meteo | home".
            crashlytics.setCustomKey("tracker", String.join(" | ", trackerStringArray));
        }
        if (properties != null) {
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                // Values are stored as text; a null value becomes the string "null".
                crashlytics.setCustomKey(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        crashlytics.recordException(exception);
    }
}
