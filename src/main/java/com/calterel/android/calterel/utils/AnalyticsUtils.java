/*
 * Lazily created singleton that sends analytics events, screen views and user properties to
 * Firebase Analytics when Google services are available, else to HMSWrapper when Huawei services
 * are; with neither, each send does nothing. setApplicationContext must run before the methods
 * that use mApplicationContext, since it starts null. enableAvailableAnalyticsService decides
 * which backend collects. Several user properties are derived from default SharedPreferences keys.
 * The CMP consent property also drives Firebase consent mode.
 */
package com.calterel.android.calterel.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.PermissionChecker;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.calterel.android.calterel.manager.AdjustEventManager;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.manager.InterstitialClusterEventManager;
import com.calterel.android.calterel.services.HMSWrapper;
import com.calterel.android.calterel.services.ServicesAvailability;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

@SuppressLint("MissingPermission")
public class AnalyticsUtils {

    private final String CONNECTION_ERROR_ALERT_SCREEN_KEY = "connection_error_alert";
    private final String INTERSTITIAL_REQUEST = "interstitial_request";
    private final String INTERSTITIAL_REQUEST_FILLED = "interstitial_request_filled";
    private final String PREDICTION_SESSION_START_MORE_THAN_2_WEEKLY = "pred_session_start_more_than_2_weekly";
    private final String PREDICTION_SESSION_START_MORE_THAN_4_DAILY = "pred_session_start_more_than_4_daily";
    private final String REVIEW_OLD_SYSTEM_REQUESTED = "review_old_system_requested";
    private final String SCREENSHOT_EVENT_KEY = "screenshot_gesture";
    private final String SESSION_START_MORE_THAN_2_WEEKLY = "session_start_more_than_2_weekly";
    private final String SESSION_START_MORE_THAN_4_DAILY_EVENT = "session_start_more_than_4_daily";
    private final String SNOW_VIEW_SCREEN = "neve.montagna.new";
    private final String TODAY_INTERSTITIAL_COUNT_EVENT = "interstitial_impression";

    private String appName = null;
    private String appVersion = null;
    /**
     * Created on the first getInstance call and shared by every later caller.
     */
    private static AnalyticsUtils mInstance = null;
    /**
     * Null until setApplicationContext is called. Almost every instance method passes it to the
     * backends or to SharedPreferences.
     */
    private Application mApplicationContext = null;

    private AnalyticsUtils()
    { }

    /**
     * Shared by both interstitial trackers. trackInterstitialRequest adds a "filled" flag on top
     * of these three values.
     */
    private Bundle buildInterstitialRequestParams(int sessionDailyIndex, int requestSessionIndex)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("session_daily_index", sessionDailyIndex);
        bundle.putInt("request_session_index", requestSessionIndex);
        bundle.putBoolean("user_in_cluster", InterstitialClusterEventManager.isUserInCluster(mApplicationContext));
        return bundle;
    }

    /**
     * Returns the versionName of the app's own package, or "" when the package lookup fails.
     */
    public static String getAppVersion(Context context){
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static AnalyticsUtils getInstance()
    {
        if (mInstance == null) {
            mInstance = new AnalyticsUtils();
        }

        return mInstance;
    }

    /**
     * Drops the last dot-separated part, so "x.y.z" gives "x.y". A version with no dot, or "",
     * makes lastIndexOf return -1, and the substring exception is caught and turned into "".
     */
    public static String getMinorAppVersion(Context context) {
        try {
            String appVersion = getAppVersion(context);
            return appVersion.substring(0, appVersion.lastIndexOf("."));
        } catch (Exception ignore) {
            return "";
        }
    }

    /**
     * With Google services, Firebase collection follows the remote-config flag and HMS is turned
     * off. With Huawei services only, Firebase is turned off and HMS is turned on. With neither,
     * no backend is touched. Any exception is swallowed, so a failure in an early step silently
     * skips appVersion and appName.
     */
    public void enableAvailableAnalyticsService()
    {
        try {
            if (ServicesAvailability.isGoogleServicesAvailable(mApplicationContext)) {
                FirebaseAnalytics.getInstance(mApplicationContext)
                        .setAnalyticsCollectionEnabled(FirebaseRemoteConfigManager
                                .getInstance()
                                .isFirebaseAnalyticsEnabled()
                        );

                HMSWrapper.setAnalyticsEnabled(mApplicationContext, false);
            } else if (ServicesAvailability.isHuaweiServicesAvailable(mApplicationContext)) {
                FirebaseAnalytics.getInstance(mApplicationContext)
                        .setAnalyticsCollectionEnabled(false);

                HMSWrapper.setAnalyticsEnabled(mApplicationContext, true);
            }

            PackageInfo pInfo = null;
            try {
                pInfo = mApplicationContext.getPackageManager().getPackageInfo(mApplicationContext.getPackageName(), 0);
                appVersion = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                appVersion = "";
            }

            // appName depends only on the build variant.
            if (VariantUtils.isLightVersion()) {
                appName = "calteRel Light";
            } else {
                appName = "calteRel";
            }
        } catch (Exception ignored) { }
    }

    /**
     * Generates a random UUID the first time and stores it under "user_uuid", so later calls
     * return the same value. apply writes to disk asynchronously, but the in-memory preferences
     * already hold the value for the next read.
     */
    public String getUserUUID()
    {
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
        String uuid = sharedpreferences.getString("user_uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString("user_uuid", uuid);
            editor.apply();
        }

        return uuid;
    }

    public void sendConnectionErrorAlertScreen(Activity viewController)
    {
        sendScreenView(viewController, CONNECTION_ERROR_ALERT_SCREEN_KEY);
    }

    public void sendEvent(String eventName, String event)
    {
        sendEvent(eventName, event, null);
    }

    /**
     * A non-null event is sent as the "action" parameter. A null event sends the event with no
     * bundle at all. label does not reach the bundle.
     */
    public void sendEvent(String eventName, String event, String label)
    {
        Bundle bundle;
        if (event != null) {
            bundle = new Bundle();
            bundle.putString("action", event);
        } else {
            bundle = null;
        }

        sendEventWithBundle(eventName, bundle);
    }

    /**
     * Google services take precedence over Huawei. When neither is available the event is dropped
     * without error.
     */
    public void sendEventWithBundle(String eventName, Bundle params)
    {
        if (ServicesAvailability.isGoogleServicesAvailable(mApplicationContext)) {
            FirebaseAnalytics.getInstance(mApplicationContext).logEvent(eventName, params);
        } else if (ServicesAvailability.isHuaweiServicesAvailable(mApplicationContext)) {
            HMSWrapper.onEvent(mApplicationContext, eventName, params);
        }
    }

    public void sendPredictionStartMoreThanFourDailyEvent() {
        sendEvent(PREDICTION_SESSION_START_MORE_THAN_4_DAILY, null);
    }

    public void sendPredictionStartMoreThanTwoWeeklyEvent() {
        sendEvent(PREDICTION_SESSION_START_MORE_THAN_2_WEEKLY, null);
    }

    public void sendReviewOldSystemRequestedEvent() {
        sendEvent(REVIEW_OLD_SYSTEM_REQUESTED, null);
    }

    /**
     * Availability is checked against the activity, but the Firebase and HMS calls still use
     * mApplicationContext, so it must be set.
     */
    public void sendScreenView(Activity viewController, String screenId)
    {
        if (ServicesAvailability.isGoogleServicesAvailable(viewController)) {
            FirebaseAnalytics.getInstance(mApplicationContext).setCurrentScreen(viewController, screenId, null);
        } else if (ServicesAvailability.isHuaweiServicesAvailable(viewController)) {
            HMSWrapper.setCurrentActivity(mApplicationContext, viewController, screenId);
        }
    }

    public void sendScreenshotGestureEvent()
    {
        sendEvent(SCREENSHOT_EVENT_KEY, null);
        // Besides the regular event, the screenshot is also reported through AdjustEventManager
        // under a fixed token.
        AdjustEventManager.trackEvent("oacr7l");
    }

    public void sendSessionStartMoreThanFourDailyEvent() {
        sendEvent(SESSION_START_MORE_THAN_4_DAILY_EVENT, null);
    }

    public void sendSessionStartMoreThanTwoWeeklyEvent() {
        sendEvent(SESSION_START_MORE_THAN_2_WEEKLY, null);
    }

    public void sendSnowSectionScreen(Activity viewController)
    {
        sendScreenView(viewController, SNOW_VIEW_SCREEN);
    }

    /**
     * The count is sent as an int parameter "daily_impression_count".
     */
    public void sendTodayInterstitialCountEvent(int dailyImpressionCount) {
        Bundle bundle = new Bundle();
        bundle.putInt("daily_impression_count", dailyImpressionCount);
        sendEventWithBundle(TODAY_INTERSTITIAL_COUNT_EVENT, bundle);
    }

    /**
     * Does nothing unless the remote-config flag allows it. When it is allowed, the same status
     * goes to all four consent types, so analytics and ad consent are never split. Only Firebase
     * is updated; there is no HMS branch.
     */
    public void setAnalyticsConsentMode(boolean consent) {
        if (FirebaseRemoteConfigManager.getInstance().isFirebaseAnalyticsSetConsentEnabled()) {

            final FirebaseAnalytics.ConsentStatus status =
                    consent ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED;

            Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consents = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
            consents.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, status);
            consents.put(FirebaseAnalytics.ConsentType.AD_STORAGE, status);
            consents.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, status);
            consents.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, status);
            FirebaseAnalytics.getInstance(mApplicationContext).setConsent(consents);

        }
    }

    public void setApplicationContext(Application appContext) {
        mApplicationContext = appContext;
    }

    public void setUserProperty(Activity viewController, String key, String value)
    {
        if (ServicesAvailability.isGoogleServicesAvailable(viewController)) {
            FirebaseAnalytics.getInstance(mApplicationContext).setUserProperty(key, value);
        } else if (ServicesAvailability.isHuaweiServicesAvailable(viewController)) {
            HMSWrapper.setUserProfile(mApplicationContext, key, value);
        }
    }

    public void setUserPropertyAppTheme() {
        if (ServicesAvailability.isGoogleServicesAvailable(mApplicationContext)) {
            FirebaseAnalytics.getInstance(mApplicationContext)
                    .setUserProperty("app_ui_theme", ThemeUtils.isDarkModeOn(mApplicationContext) ? "dark" : "light");
        } else if (ServicesAvailability.isHuaweiServicesAvailable(mApplicationContext)) {
            HMSWrapper.setUserProfile(mApplicationContext, "app_ui_theme", ThemeUtils.isDarkModeOn(mApplicationContext) ? "dark" : "light");
        }
    }

    /**
     * Maps the stored IABTCF_PurposeConsents string as follows: absent gives "not determined", "0"
     * gives "not granted", a value equal to the remote-config all-consent string gives "granted",
     * and anything else gives "partially granted".
     */
    public void setUserPropertyCMPConsentStatus()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
        String iabTCF_PurposeConsents = sharedPreferences.getString("IABTCF_PurposeConsents", null);
        String cmpConsentStatus;
        if (iabTCF_PurposeConsents != null) {
            if (iabTCF_PurposeConsents.equalsIgnoreCase("0")) {
                cmpConsentStatus = "not granted";
            } else if (iabTCF_PurposeConsents.equalsIgnoreCase(FirebaseRemoteConfigManager.getInstance().getCMPAllConsentString())) {
                cmpConsentStatus = "granted";
            } else {
                cmpConsentStatus = "partially granted";
            }
        } else {
            cmpConsentStatus = "not determined";
        }

        if (ServicesAvailability.isGoogleServicesAvailable(mApplicationContext)) {
            FirebaseAnalytics.getInstance(mApplicationContext).setUserProperty("cmp_consent_status", cmpConsentStatus);
            // Only "granted" grants consent mode, so "partially granted" and "not determined" deny
            // all four types. On the Huawei path only the profile property is set.
            setAnalyticsConsentMode(cmpConsentStatus.equalsIgnoreCase("granted"));
        } else if (ServicesAvailability.isHuaweiServicesAvailable(mApplicationContext)) {
            HMSWrapper.setUserProfile(mApplicationContext, "cmp_consent_status", cmpConsentStatus);
        }

    }

    /**
     * Has no Huawei branch; without Google services nothing is recorded.
     */
    public void setUserPropertyGMapsFixed()
    {
        if (ServicesAvailability.isGoogleServicesAvailable(mApplicationContext)) {
            FirebaseAnalytics.getInstance(mApplicationContext).setUserProperty("gmaps_fixed", "fixed");
        }
    }

    /**
     * Accepts only the fine and coarse location permissions and three result codes; any other
     * value throws IllegalArgumentException before anything is sent. A null permission throws
     * NullPointerException from the string switch. For example, (ACCESS_COARSE_LOCATION,
     * PERMISSION_DENIED) sets "and_coarse_location" to "permission_denied".
     */
    public void setUserPropertyLocationPermission(String permission, int permissionResult)
    {
        String permissionKey;
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                permissionKey = "and_fine_location";
                break;
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                permissionKey = "and_coarse_location";
                break;
            default:
                permissionKey = null;
        }

        if (permissionKey == null) {
            throw new IllegalArgumentException("PermissionStr is null");
        }

        String permissionResultKey;
        switch (permissionResult) {
            case PackageManager.PERMISSION_GRANTED:
                permissionResultKey = "permission_granted";
                break;
            case PackageManager.PERMISSION_DENIED:
                permissionResultKey = "permission_denied";
                break;
            case PermissionChecker.PERMISSION_DENIED_APP_OP:
                permissionResultKey = "permission_denied_app_not_allowed";
                break;
            default:
                permissionResultKey = null;
        }

        if (permissionResultKey == null) {
            throw new IllegalArgumentException("PermissionResultStr is null");
        }

        if (ServicesAvailability.isGoogleServicesAvailable(mApplicationContext)) {
            FirebaseAnalytics.getInstance(mApplicationContext).setUserProperty(permissionKey, permissionResultKey);
        } else if (ServicesAvailability.isHuaweiServicesAvailable(mApplicationContext)) {
            HMSWrapper.setUserProfile(mApplicationContext, permissionKey, permissionResultKey);
        }
    }

    public void setUserPropertyPushNotificationOptout()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
        // The preference means enabled and defaults to true, so it is inverted: a missing key
        // reports "false", and a stored false reports "true".
        String notificationOptout = !sharedPreferences.getBoolean("notification_enabled", true) ? "true" : "false";
        if (ServicesAvailability.isGoogleServicesAvailable(mApplicationContext)) {
            FirebaseAnalytics.getInstance(mApplicationContext).setUserProperty("push_notification_optout", notificationOptout);
        } else if (ServicesAvailability.isHuaweiServicesAvailable(mApplicationContext)) {
            HMSWrapper.setUserProfile(mApplicationContext, "push_notification_optout", notificationOptout);
        }
    }

    public void setUserPropertyPushNotificationStatus()
    {
        // Read from the system notification setting, independent of the notification_enabled
        // preference used by the opt-out property.
        String notificationStatus = NotificationManagerCompat.from(mApplicationContext).areNotificationsEnabled() ? "enabled" : "disabled";
        if (ServicesAvailability.isGoogleServicesAvailable(mApplicationContext)) {
            FirebaseAnalytics.getInstance(mApplicationContext).setUserProperty("push_notification_status", notificationStatus);
        } else if (ServicesAvailability.isHuaweiServicesAvailable(mApplicationContext)) {
            HMSWrapper.setUserProfile(mApplicationContext, "push_notification_status", notificationStatus);
        }
    }

    public void setUserPropertyTabBar()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
        // A missing tab_bar_enabled_v2 key reports "enabled", as the tab bar shows then.
        if (ServicesAvailability.isGoogleServicesAvailable(mApplicationContext)) {
            FirebaseAnalytics.getInstance(mApplicationContext)
                    .setUserProperty("and_quick_action_bar",
                            sharedPreferences.getBoolean("tab_bar_enabled_v2", true) ? "enabled" : "disabled");
        } else if (ServicesAvailability.isHuaweiServicesAvailable(mApplicationContext)) {
            HMSWrapper.setUserProfile(mApplicationContext, "and_quick_action_bar",
                    sharedPreferences.getBoolean("tab_bar_enabled_v2", true) ? "enabled" : "disabled");
        }
    }

    public void setUserPropertyUUID() {
        // Creates and stores the UUID if none exists yet, so calling this alone is enough to
        // assign one.
        String uuid = getUserUUID();
        if (ServicesAvailability.isGoogleServicesAvailable(mApplicationContext)) {
            FirebaseAnalytics.getInstance(mApplicationContext).setUserProperty("user_uuid", uuid);
        } else if (ServicesAvailability.isHuaweiServicesAvailable(mApplicationContext)) {
            HMSWrapper.setUserProfile(mApplicationContext, "user_uuid", uuid);
        }
    }

    /**
     * The request parameters plus whether it was filled, sent as a single "interstitial_request"
     * event.
     */
    public void trackInterstitialRequest(int sessionDailyIndex, int requestSessionIndex, boolean filled) {
        Bundle bundle = buildInterstitialRequestParams(sessionDailyIndex, requestSessionIndex);
        bundle.putBoolean("filled", filled);
        sendEventWithBundle(INTERSTITIAL_REQUEST, bundle);
    }

    public void trackInterstitialRequestFilled(int sessionDailyIndex, int requestSessionIndex) {
        sendEventWithBundle(INTERSTITIAL_REQUEST_FILLED, buildInterstitialRequestParams(sessionDailyIndex, requestSessionIndex));
    }

}
