package com.calterel.android.calterel.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.LocationManager;

import java.util.Map;

public final class LocationPermissionHelper {

    private LocationPermissionHelper() {}

    /**
     * Returns true when the result reports the coarse or fine location permission as granted
     * AND approximate foreground location is enabled.
     */
    public static boolean isApproximateGranted(Context context, Map<String, Boolean> result) {
        // A key missing from the result map reads as null and counts as not granted. Either fine
        // or coarse is enough.
        boolean permissionGranted = Boolean.TRUE.equals(result.get(Manifest.permission.ACCESS_COARSE_LOCATION))
                || Boolean.TRUE.equals(result.get(Manifest.permission.ACCESS_FINE_LOCATION));
        // A granted permission alone is not enough; LocationManager must also report approximate
        // foreground location enabled.
        return permissionGranted && LocationManager.isApproximateForegroundLocationEnabled(context);
    }

    /**
     * Returns true when both location permissions have been permanently denied.
     * Requires that the activity has already requested permissions at least once.
     */
    public static boolean isLocationPermissionPermanentlyDenied(Activity activity) {
        // A null activity is reported as not permanently denied, so no settings dialog follows.
        if (activity == null) return false;
        // Rationale is false for both permissions both before any request and after "don't ask
        // again". The result only means permanent denial after a request has been made.
        return !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Combined handler for the ActivityResultLauncher callback of a location permission request.
     *
     * If the permission was granted in approximate mode it returns true and the caller should
     * proceed with the location search. On any other outcome:
     * - Permanently denied → shows "open app settings" dialog and returns false
     * - Otherwise denied → returns false
     */
    public static boolean onApproximateResult(Activity activity, Map<String, Boolean> result) {
        // Grant is checked first because rationale is also false once permission is granted.
        if (isApproximateGranted(activity, result)) return true;
        if (isLocationPermissionPermanentlyDenied(activity)) {
            // A plain denial, where rationale is still true, shows no dialog.
            showOpenAppSettingsDialog(activity);
        }
        return false;
    }

    /**
     * Launches the location permission request when permission has not yet been granted.
     *
     * @return true  → caller can proceed immediately (services enabled and permission already granted).
     * @return false → context was null, the location services dialog was shown, or the permission
     *                 request was launched; the caller must not proceed yet.
     */
    public static boolean requestApproximateLocationOrPrompt(Context context,
            ActivityResultLauncher<String[]> launcher, Runnable onContinue) {
        if (context == null) return false;
        // Services are checked before permission. onContinue is passed as the cancel callback, so
        // it runs only when the user cancels the dialog, not when settings are opened.
        if (!LocationManager.isLocationServicesEnabled(context)) {
            showLocationServicesDisabledDialog(context, null, onContinue);
            return false;
        }
        if (!LocationManager.isAnyLocationPermissionGranted(context)) {
            // Both permissions are requested. The user may grant only coarse, which
            // isApproximateGranted accepts.
            launcher.launch(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            });
            return false;
        }
        return true;
    }

    /**
     * Shows a dialog prompting the user to enable location services in system settings.
     */
    public static void showLocationServicesDisabledDialog(Context context) {
        showLocationServicesDisabledDialog(context, null, null);
    }

    /**
     * Shows a dialog prompting the user to open app-specific settings
     * (permanent permission denial).
     */
    public static void showOpenAppSettingsDialog(Context context) {
        if (context == null) return;
        Intent openAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI makes the settings screen open on this app's own details page.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        openAppSettings.setData(uri);
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.attention)
                .setMessage(R.string.change_location_permission)
                .setPositiveButton(R.string.change_location_permission_button, (dialog, which) -> {
                    dialog.dismiss();
                    // The intent is built before the dialog; startActivity runs only on the
                    // positive button.
                    context.startActivity(openAppSettings);
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Shows a dialog prompting the user to enable location services in system settings.
     * Runs {@code onSettingsOpened} after opening the settings, {@code onCancelled} on cancel.
     */
    public static void showLocationServicesDisabledDialog(Context context,
            Runnable onSettingsOpened, Runnable onCancelled) {
        if (context == null) return;
        final Intent openLocationSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.attention)
                .setMessage(R.string.location_services_disabled)
                .setPositiveButton(R.string.enable_location_services_button, (dialog, which) -> {
                    dialog.dismiss();
                    context.startActivity(openLocationSettings);
                    // This runs right after settings are launched, before the user has changed
                    // anything there.
                    if (onSettingsOpened != null) onSettingsOpened.run();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    dialog.dismiss();
                    if (onCancelled != null) onCancelled.run();
                })
                .show();
    }
}
