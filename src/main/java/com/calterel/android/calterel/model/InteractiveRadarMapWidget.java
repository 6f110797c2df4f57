/*
 * Describes the radar map row. The centre and place name are fixed at construction, and only the
 * header flag can change afterwards; it is false by default, so the map sits among the widgets.
 */
package com.calterel.android.calterel.model;

/**
 * The interactive radar map row of the home and day detail lists, centred on a place. When in the header it is shown
 * above the list instead of among the widgets.
 */
public class InteractiveRadarMapWidget {

    private final float latitude;

    private final float longitude;

    private final String locationName;

    private boolean inHeader = false;

    public InteractiveRadarMapWidget(float latitude, float longitude, String locationName) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.locationName = locationName;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public String getLocationName() {
        return locationName;
    }

    public boolean isInHeader() {
        return inHeader;
    }

    public void setInHeader(boolean inHeader) {
        this.inHeader = inHeader;
    }
}
