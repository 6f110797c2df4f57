// Stand-in for the Webtrekk Android tracking SDK com.webtrekk.android.tracking.Webtrekk: builds the tracking request
// of each page view / action (track id, content id, action, time) and queues it in memory while the SDK is set up.
// The stand-in sends nothing: the queue is where the requests wait.
package com.webtrekk.android.tracking;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Webtrekk {

    private static final String TAG = "Webtrekk";
    private static final int MAX_QUEUED = 1000;

    private static Context context;
    private static String serverUrl;
    private static String trackId;
    private static boolean loggingEnabled;
    private static int startedActivities;
    private static final List<String> queue = new ArrayList<>();

    private Webtrekk() {
    }

    public static synchronized void setContext(Context c) {
        context = c != null ? c.getApplicationContext() : null;
    }

    public static synchronized void setServerUrl(String url) {
        serverUrl = url;
    }

    public static synchronized void setTrackId(String id) {
        trackId = id;
    }

    public static synchronized void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static synchronized void activityStart(Activity activity) {
        startedActivities++;
    }

    public static synchronized void activityStop(Activity activity) {
        if (startedActivities > 0) {
            startedActivities--;
        }
    }

    public static void trackPage(String contentId) {
        enqueue(contentId, null);
    }

    public static void trackAction(String actionName, String contentId) {
        enqueue(contentId, actionName);
    }

    private static synchronized void enqueue(String contentId, String actionName) {
        if (context == null || serverUrl == null || trackId == null) {
            if (loggingEnabled) {
                Log.w(TAG, "not set up: context, server url and track id are needed");
            }
            return;
        }
        Uri.Builder request = Uri.parse(serverUrl).buildUpon()
                .appendPath(trackId)
                .appendPath("wt")
                .appendQueryParameter("p", "300," + (contentId == null ? "" : contentId))
                .appendQueryParameter("eid", String.valueOf(System.currentTimeMillis()));
        if (actionName != null) {
            request.appendQueryParameter("ct", actionName);
        }
        if (queue.size() >= MAX_QUEUED) {
            queue.remove(0);
        }
        queue.add(request.build().toString());
        if (loggingEnabled) {
            Log.d(TAG, "queued " + queue.get(queue.size() - 1));
        }
    }
}
