package com.calterel.android.calterel.manager;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.calterel.android.calterel.manager.retrofit.ApiCallback;
import com.calterel.android.calterel.manager.retrofit.PushApiManager;
import com.calterel.android.calterel.model.push.PushApiBaseResponse;
import com.calterel.android.calterel.utils.AnalyticsUtils;

import org.tinylog.Logger;

public class PushManager {

    // Initialization flag for V2, separate from the legacy "notification_enabled" switch.
    private static final String PREF_V2_INITIALIZED = "notifications_v2_initialized";

    /**
     * Null until the first successful token fetch. A failed fetch leaves the previous value in
     * place.
     */
    public static String token = null;
    /**
     * Kept only in memory, so every new process checks once more.
     */
    private static boolean crashChecked = false;

    /**
     * Seeds the V2 current-location notification default once. Does nothing while
     * system notifications are disabled, leaving the V2 marker unset so a later call
     * can apply it. A legacy explicit opt-out ("notification_enabled" = false) gets
     * nothing enabled.
     */
    public static void applyNotificationDefaults(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Logger.info("[PUSH] applyNotificationDefaults() start");
        // Once the marker is set, defaults are never seeded again, even if the user later turns
        // current-location notifications off.
        if (sp.getBoolean(PREF_V2_INITIALIZED, false)) {
            Logger.info("[PUSH] skip: V2 already initialized");
            return;
        }
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            // System notifications denied: do NOT enable anything yet. Leave the marker
            // unset so this is retried later.
            Logger.info("[PUSH] skip: system notifications disabled (will retry next launch/resume)");
            return;
        }

        SharedPreferences.Editor edit = sp.edit();

        // Honor an explicit legacy opt-out of notifications.
        boolean legacyKeyPresent = sp.contains("notification_enabled");
        // Defaulting to true makes an absent key count as not opted out. Only a stored false is
        // treated as an opt-out.
        boolean legacyEnabled = sp.getBoolean("notification_enabled", true);
        boolean legacyDisabled = legacyKeyPresent && !legacyEnabled;
        Logger.info("[PUSH] legacy notification_enabled present={}, value={}, legacyNotificationsOff={}",
                legacyKeyPresent, legacyEnabled, legacyDisabled);
        if (!legacyDisabled) {
            edit.putBoolean("notification_current_location_enabled", true);
            Logger.info("[PUSH] default applied: notification_current_location_enabled = true");
        } else {
            Logger.info("[PUSH] default NOT applied: honoring legacy opt-out, current location stays off");
        }

        // Marker set only after the system-notifications gate, so an earlier pass
        // leaves it unset and this runs again.
        edit.putBoolean(PREF_V2_INITIALIZED, true);
        edit.apply();
        Logger.info("[PUSH] applyNotificationDefaults() done, V2 marked initialized");
    }

    public static void initialize(Context context) {
        Logger.info("[PUSH] initialize() called");
        applyNotificationDefaults(context);
        // The token is fetched on every initialize call, whether or not defaults were applied. On
        // failure, sendAlive is skipped.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) return;
            token = task.getResult();
            AdjustEventManager.setPushToken(context, token);
            sendAlive(context, token);
        });
    }

    /**
     * Runs initialize() only when the V2 marker is not yet set and system
     * notifications are enabled.
     */
    public static void initializeIfPending(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Uses the same two gates as applyNotificationDefaults. Once the marker is set, this path
        // never calls initialize again.
        if (sp.getBoolean(PREF_V2_INITIALIZED, false)) return;

        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return;

        Logger.info("[PUSH] initializeIfPending: notifications now enabled -> initialize");
        initialize(context);
    }

    /**
     * Sends the push token to the push server. The token is sent as null while
     * POST_NOTIFICATIONS is not granted.
     */
    public static void sendAlive(Context context, String token) {
        // Kill-switch: no push API calls when the push service is disabled via remote config.
        if (!FirebaseRemoteConfigManager.getInstance().isPushServiceEnabled()) {
            AnalyticsUtils.getInstance().sendEvent("alive_skipped", null);
            return;
        }
        String token_ = token;
        // Without the notification permission, send a null token.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Only the value sent is nulled. The static token field keeps the real token.
            token_ = null;
        }

        // The callbacks are empty, so failures are dropped and nothing is retried.
        PushApiManager.getInstance().sendAlive(context, token_, new ApiCallback<PushApiBaseResponse>() {
            @Override
            public void success(PushApiBaseResponse response) {
            }

            @Override
            public void failure(String error) {
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Sends a single named push subscription event (e.g. {@link PushEvent#HOURLY}).
     * No-op while the push service is disabled (kill-switch).
     */
    public static void sendEvent(Context context, String eventName) {
        if (!FirebaseRemoteConfigManager.getInstance().isPushServiceEnabled()) return;
        Logger.info("[PUSH] sendEvent({})", eventName);
        // Passes the application context so the request does not hold on to the caller's context.
        PushApiManager.getInstance().sendSubscriptionEvent(context.getApplicationContext(), eventName, new ApiCallback<PushApiBaseResponse>() {
            @Override
            public void success(PushApiBaseResponse response) {
            }

            @Override
            public void failure(String error) {
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Reports that the user opened the notification with the given id.
     */
    public static void sendNotificationOpened(Context context, String idNotification) {
        if (!FirebaseRemoteConfigManager.getInstance().isPushServiceEnabled()) return;
        PushApiManager.getInstance().sendNotificationOpened(context, idNotification, new ApiCallback<PushApiBaseResponse>() {
            @Override
            public void success(PushApiBaseResponse response) {
            }

            @Override
            public void failure(String error) {
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Sends the crash event, at most once per process, when Crashlytics reports
     * a crash on the previous execution.
     */
    public static void sendCrashEventIfNeeded(Context context) {
        if (crashChecked) return;
        // Set before the Crashlytics call, so an exception from it does not lead to another check
        // in this process.
        crashChecked = true;
        try {
            boolean crashed = FirebaseCrashlytics.getInstance().didCrashOnPreviousExecution();
            if (!crashed) return;

            // Sent through sendEvent, so the kill-switch still applies and nothing is sent while
            // the push service is disabled.
            sendEvent(context, PushEvent.CRASH);
        } catch (Exception e) {
            Logger.error(e, "[PUSH] crash check failed");
        }
    }
}
