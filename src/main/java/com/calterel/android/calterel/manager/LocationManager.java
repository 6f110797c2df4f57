/*
 * Process-wide wrapper around the platform location service. startLocationUpdates registers this
 * object on GPS and network providers, depending on permission. onLocationChanged keeps the newest
 * fix. getCurrentLocation compares that fix with each enabled provider's last known position, and
 * getCurrentAddressFromLocation geocodes the result. The static permission helpers can be called
 * without an instance.
 */
package com.calterel.android.calterel.manager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.List;

/**
 * The device position for the whole app, from the platform location service (GPS and network providers). The
 * instance exists once init has run with the application context (at application start); until then getInstance
 * gives null and callers skip location features. startLocationUpdates keeps the newest fix while the app shows
 * screens that need it; getCurrentLocation gives that fix, or the newest last known one.
 */
public class LocationManager implements LocationListener {

    /**
     * The platform sends an update only after at least one minute and at least 100 metres of
     * movement since the last one.
     */
    private static final long MIN_TIME_MS = 60 * 1000;
    private static final float MIN_DISTANCE_M = 100;

    private static LocationManager instance;

    private final Context context;
    /**
     * This can be null when the system has no location service. Every method that uses it checks
     * first.
     */
    private final android.location.LocationManager platform;
    /**
     * This is filled only by onLocationChanged, so it stays null until updates have been started
     * and a fix arrives.
     */
    private Location currentLocation;
    /**
     * True while at least one provider is registered. It keeps startLocationUpdates from
     * registering twice.
     */
    private boolean updating;

    private LocationManager(Context context) {
        this.context = context.getApplicationContext();
        this.platform = (android.location.LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            // Later calls keep the first instance, so init is safe to call more than once.
            instance = new LocationManager(context);
        }
    }

    public static LocationManager getInstance() {
        return instance;
    }

    public static boolean isFineLocationPermissionGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isApproximateForegroundLocationEnabled(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isForegroundLocationPermissionEnabled(Context context) {
        return isFineLocationPermissionGranted(context) || isApproximateForegroundLocationEnabled(context);
    }

    /**
     * Background access exists as a separate permission from Android 10; before, foreground access covers it.
     */
    public static boolean isBackGroundLocationPermissionEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        return isForegroundLocationPermissionEnabled(context);
    }

    public static boolean isAnyLocationPermissionGranted(Context context) {
        // Before Android 10 the background check equals the foreground one. From Android 10, a
        // background grant alone also counts.
        return isForegroundLocationPermissionEnabled(context) || isBackGroundLocationPermissionEnabled(context);
    }

    public static boolean isLocationServicesEnabled(Context context) {
        android.location.LocationManager lm = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return lm.isLocationEnabled();
        }
        // Before Android 9 there is no global switch, so location counts as on when either GPS or
        // network is enabled.
        return lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
    }

    @SuppressWarnings("MissingPermission")
    public synchronized void startLocationUpdates() {
        // Without at least coarse permission nothing is registered, and updating stays false, so a
        // later call tries again.
        if (updating || platform == null || !isForegroundLocationPermissionEnabled(context)) {
            return;
        }
        for (String provider : new String[]{android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER}) {
            // GPS is used only with fine permission, while the network provider also works with
            // coarse. Example: with coarse only and both providers on, just the network provider
            // is registered.
            if (platform.isProviderEnabled(provider)
                    && (provider.equals(android.location.LocationManager.NETWORK_PROVIDER) || isFineLocationPermissionGranted(context))) {
                // Callbacks are delivered on the main looper, so onLocationChanged runs on the UI
                // thread.
                platform.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
                // This is set as soon as one provider is registered. If neither provider is
                // enabled, it stays false.
                updating = true;
            }
        }
    }

    public synchronized void stopLocationUpdates() {
        if (platform != null) {
            // removeUpdates removes this listener from every provider at once.
            platform.removeUpdates(this);
        }
        updating = false;
    }

    /**
     * The newest fix received, else the newest last known position of the providers; null without permission or
     * position.
     */
    @SuppressWarnings("MissingPermission")
    public synchronized Location getCurrentLocation() {
        if (platform == null || !isForegroundLocationPermissionEnabled(context)) {
            return null;
        }
        // The newest position by fix time wins. Example: a stored fix from 10:00 and a last known
        // GPS position from 10:05 gives the GPS one.
        Location best = currentLocation;
        // Only enabled providers are asked for their last known position.
        for (String provider : platform.getProviders(true)) {
            Location last = platform.getLastKnownLocation(provider);
            if (last != null && (best == null || last.getTime() > best.getTime())) {
                best = last;
            }
        }
        return best;
    }

    /**
     * The postal address of the current position (device geocoder), or null.
     */
    public Address getCurrentAddressFromLocation(Context context) {
        Location location = getCurrentLocation();
        if (location == null || !Geocoder.isPresent()) {
            return null;
        }
        try {
            // Geocoder.getFromLocation runs synchronously and can wait on the network, so callers
            // should avoid the main thread. Only the first address is asked for.
            List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (IOException | IllegalArgumentException e) {
            // Geocoder failures and invalid coordinates both end in null, the same as having no
            // address.
            return null;
        }
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        // An older fix never replaces a newer one. A fix with the same time replaces the stored
        // one.
        if (currentLocation == null || location.getTime() >= currentLocation.getTime()) {
            currentLocation = location;
        }
    }
}
