// Stand-in for Google Play services com.google.android.gms.location.LocationRequest: priority and interval of
// location updates.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = Priority.PRIORITY_HIGH_ACCURACY;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
    public static final int PRIORITY_LOW_POWER = Priority.PRIORITY_LOW_POWER;
    public static final int PRIORITY_NO_POWER = Priority.PRIORITY_PASSIVE;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 3600000L;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * This stub makes no range checks, while the library rejects an unknown priority or a negative
     * interval with IllegalArgumentException.
     */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
