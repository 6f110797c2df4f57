// Part of the stand-in for Google Play services location (not a Play services class): reads the device's location
// from android.location.LocationManager, the source the fused provider combines.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

final class DeviceLocations {

    private DeviceLocations() {
    }

    /** The provider that a priority maps to: GPS for high accuracy, network for balanced / low power, else passive. */
    static String providerFor(int priority) {
        if (priority == Priority.PRIORITY_HIGH_ACCURACY) {
            return LocationManager.GPS_PROVIDER;
        }
        if (priority == Priority.PRIORITY_PASSIVE) {
            return LocationManager.PASSIVE_PROVIDER;
        }
        return LocationManager.NETWORK_PROVIDER;
    }

    /** The newest last known location of all providers, or null. */
    @SuppressLint("MissingPermission")
    static Location lastLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        for (String provider : manager.getAllProviders()) {
            Location l = manager.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        return best;
    }
}
