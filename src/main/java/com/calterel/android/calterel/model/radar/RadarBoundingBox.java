/*
 * Holds four degree limits with getters and an inclusive containment test.
 */
package com.calterel.android.calterel.model.radar;

/**
 * The area the radar covers, in degrees.
 */
public class RadarBoundingBox {

    private double minLat;

    private double maxLat;

    private double minLon;

    private double maxLon;

    public double getMinLat() {
        return minLat;
    }

    public double getMaxLat() {
        return maxLat;
    }

    public double getMinLon() {
        return minLon;
    }

    public double getMaxLon() {
        return maxLon;
    }

    /** True when the place lies inside the box, edges included. */
    public boolean locationIsInBound(float lat, float lon) {
        // The float arguments widen to double for the comparison. There is no wrap across the
        // 180th meridian. Example: lat 40, lon 10 against 35–48 and 5–20 gives true; lon 4 gives
        // false.
        return lat >= minLat && lat <= maxLat && lon >= minLon && lon <= maxLon;
    }
}
