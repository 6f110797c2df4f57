/*
 * Created lazily on the first getInstance call; sendScreenView keeps no state and passes the name
 * on unchanged.
 */
package com.calterel.android.calterel.utils;

/**
 * The old screens' analytics entry point: screen views go through AnalyticsUtils as a "screen_view" event.
 */
public final class GAUtils {

    private static GAUtils instance;

    private GAUtils() {
    }

    public static GAUtils getInstance() {
        // Created on first use and then reused.
        if (instance == null) {
            instance = new GAUtils();
        }
        return instance;
    }

    public void sendScreenView(String screenName) {
        AnalyticsUtils.getInstance().sendEvent("screen_view", screenName);
    }
}
