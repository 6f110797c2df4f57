/*
 * Holds a station's position and its readings as two parsed parts, both read-only.
 */
package com.calterel.android.calterel.model.weather;

/**
 * One weather station of the weather API "stations" list (GeoJSON-like feature: geometry and properties).
 */
public class Centralina {
    private Geometry geometry;
    private CentralinaProperties properties;

    public Geometry getGeometry() {
        return geometry;
    }

    public CentralinaProperties getProperties() {
        return properties;
    }

    /**
     * Latitude and longitude read 0 when absent, so a station without geometry values lands at 0,
     * 0.
     */
    public static class Geometry {
        private double latitude;
        private double longitude;

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }
}
