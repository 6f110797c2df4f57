// Stand-in for the old Webtrekk tracking SDK (com.webtrekk.android.tracking.Webtrekk), which no registry serves:
// the calls the app makes. Page views and actions are kept in memory, in order, as "page:<name>" and
// "action:<name>"; nothing is sent anywhere.
package com.webtrekk.android.tracking;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class Webtrekk {
    private static Context context;
    private static String serverUrl;
    private static String trackId;
    private static boolean loggingEnabled;
    private static int startedActivities;
    private static final List<String> tracked = new ArrayList<>();

    private Webtrekk() {
    }

    public static void setContext(Context c) {
        context = c == null ? null : c.getApplicationContext();
    }

    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    public static void setTrackId(String id) {
        trackId = id;
    }

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static synchronized void trackPage(String page) {
        tracked.add("page:" + page);
    }

    public static synchronized void trackAction(String action, String page) {
        tracked.add("action:" + action);
    }

    public static synchronized void activityStart(Activity activity) {
        startedActivities++;
    }

    public static synchronized void activityStop(Activity activity) {
        startedActivities = Math.max(0, startedActivities - 1);
    }

    /** What was tracked so far, oldest first. */
    public static synchronized List<String> tracked() {
        return new ArrayList<>(tracked);
    }
}
