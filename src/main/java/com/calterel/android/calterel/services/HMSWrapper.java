/*
 * Static pass-throughs to HiAnalytics. Every method fetches the instance for the given context and
 * forwards its arguments unchanged; the class holds no state of its own.
 */
package com.calterel.android.calterel.services;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.huawei.hms.analytics.HiAnalytics;

/**
 * Analytics through Huawei HMS Analytics, for devices without Google services (AnalyticsUtils picks it).
 */
public final class HMSWrapper {

    /**
     * A private constructor, since the class serves only as a namespace for static calls.
     */
    private HMSWrapper() {
    }

    public static void onEvent(Context context, String eventName, Bundle params) {
        HiAnalytics.getInstance(context).onEvent(eventName, params);
    }

    public static void setAnalyticsEnabled(Context context, boolean enabled) {
        HiAnalytics.getInstance(context).setAnalyticsEnabled(enabled);
    }

    public static void setCurrentActivity(Context context, Activity activity, String screenName) {
        // The third argument is always passed as null here.
        HiAnalytics.getInstance(context).setCurrentActivity(activity, screenName, null);
    }

    public static void setUserProfile(Context context, String name, String value) {
        HiAnalytics.getInstance(context).setUserProfile(name, value);
    }
}
