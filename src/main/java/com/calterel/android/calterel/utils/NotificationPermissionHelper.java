package com.calterel.android.calterel.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import org.tinylog.Logger;

/**
 * Helper class to handle notification permission requests on Android 13+ (Tiramisu).
 * Implements a "first-request vs permanently-denied" strategy:
 *
 * <ul>
 *   <li><b>Pre-Tiramisu (API < 33):</b> opens system notification settings directly.</li>
 *   <li><b>Already granted:</b> opens system notification settings.</li>
 *   <li><b>First tap (never asked):</b> launches the system permission dialog.</li>
 *   <li><b>After a previous request + now denied + rationale === false:</b>
 *       treated as "permanently denied" on Android 13+ — opens system notification settings.</li>
 *   <li><b>Otherwise (denied, rationale === true):</b> re-requests (Android shows the dialog again).</li>
 * </ul>
 *
 * The "has requested" flag is persisted so that even if the Activity is recreated between
 * the first denial and a second tap, permanent-denial is still correctly detected.
 */
public final class NotificationPermissionHelper {

    /**
     * Persisted flag, set before each request and never cleared here, so it survives Activity
     * recreation.
     */
    private static final String PREF_REQUESTED = "notification_permission_requested";

    private NotificationPermissionHelper() {}

    /**
     * Opens the system notification settings for the app.
     * On API 26+ uses {@link Settings#ACTION_APP_NOTIFICATION_SETTINGS}.
     * Below API 26 falls back to {@link Settings#ACTION_APPLICATION_DETAILS_SETTINGS}.
     */
    public static void openSystemNotificationSettings(Context context) {
        Intent intent;
        // ACTION_APP_NOTIFICATION_SETTINGS and EXTRA_APP_PACKAGE exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            // Fallback for API < 26
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:" + context.getPackageName()));
        }
        // No new-task flag is added, so callers pass an Activity context.
        context.startActivity(intent);
    }

    /**
     * Implements the "first-request vs permanently-denied" strategy described in the class Javadoc.
     *
     * @param activity    the calling Activity (required for {@code requestPermissions})
     * @param requestCode the request code to pass to {@link Activity#requestPermissions}
     */
    public static void requestOrOpenSettings(Activity activity, int requestCode) {
        // Pre-Tiramisu: no runtime permission needed, send user to system settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Logger.info("[PUSH] bell: pre-Tiramisu -> open system settings");
            openSystemNotificationSettings(activity);
            return;
        }

        // Checked before rationale, since rationale is also false once the permission is granted.
        boolean alreadyGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;

        if (alreadyGranted) {
            // Permission is granted but notifications are off — open system settings.
            Logger.info("[PUSH] bell: permission granted but notifications off -> open system settings");
            openSystemNotificationSettings(activity);
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean hasRequestedBefore = prefs.getBoolean(PREF_REQUESTED, false);

        // Rationale is false both before the first request and after permanent denial; the
        // persisted flag separates the two cases.
        if (hasRequestedBefore && !activity.shouldShowRequestPermissionRationale(
                Manifest.permission.POST_NOTIFICATIONS)) {
            // Permanently denied (denied at least once before + rationale === false):
            // send user to system settings.
            Logger.info("[PUSH] bell: permanently denied -> open system settings");
            openSystemNotificationSettings(activity);
        } else {
            // Either first time or a previous denial without "don't ask again":
            // (re-)launch the permission dialog.
            Logger.info("[PUSH] bell: requesting POST_NOTIFICATIONS");
            // The flag is written before the request, so it holds even if the dialog is dismissed.
            prefs.edit().putBoolean(PREF_REQUESTED, true).apply();
            // The outcome arrives in the Activity's onRequestPermissionsResult with this
            // requestCode.
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, requestCode);
        }
    }
}
