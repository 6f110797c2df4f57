/*
 * Holds only string constants, which are the event names passed to PushManager.sendEvent and from
 * there sent as subscription events to the push server.
 */
package com.calterel.android.calterel.manager;

/**
 * Names of the subscription events sent through {@link PushManager#sendEvent}.
 */
public final class PushEvent {

    /**
     * The private constructor means the class is never instantiated. It serves only as a namespace
     * for the constants.
     */
    private PushEvent() {}

    public static final String ADD_FAVORITE = "add_favorite";
    public static final String REVIEW_OLD   = "review_old";
    /**
     * Sent by PushManager.sendCrashEventIfNeeded, at most once per process, when Crashlytics
     * reports that the previous run crashed.
     */
    public static final String CRASH        = "crash";

    public static final String INTERSTITIAL_IMPRESSION = "interstitial_impression";
    public static final String WIDGET = "widget";

    public static final String HOURLY          = "hourly";
    public static final String WEBCAM_HOME     = "webcam_home";
    public static final String EPHEMERIS       = "ephemeris";
    public static final String AIR_QUALITY     = "air_quality";
    public static final String CLIMATE         = "climate";
    public static final String REPORT          = "report";

    public static final String NEWS_LIST       = "news_list";
    public static final String NEWS_DETAIL     = "news_detail";
    public static final String WEBCAM_LIST     = "webcam_list";
    public static final String WEBCAM_DETAIL   = "webcam_detail";
    public static final String COMPARE_LIST    = "compare_list";
    public static final String COMPARE_DETAIL  = "compare_detail";
    public static final String SNOW_HOME       = "snow_home";
    public static final String SNOW_LIST       = "snow_list";
    public static final String SNOW_DETAIL     = "snow_detail";

    public static final String RADAR           = "radar";
    public static final String SEND_REPORT     = "send_report";
    public static final String SEND_CONTACT    = "send_contact";
    public static final String CONTACT        = "contact";
}
