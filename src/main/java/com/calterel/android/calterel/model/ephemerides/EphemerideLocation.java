/*
 * Read-only Gson model whose fields have getters only and are filled by reflection. ephemerides is
 * null when the key is missing and otherwise holds one element per day.
 */
package com.calterel.android.calterel.model.ephemerides;

import java.util.List;

/**
 * Ephemerides of one place, one entry per day (weather API "ephemerides", JSON keys = field names).
 */
public class EphemerideLocation {
    private int placeId;
    private String placeName;
    private List<Ephemerides> ephemerides;

    public int getPlaceId() {
        return placeId;
    }

    public String getPlaceName() {
        return placeName;
    }

    public List<Ephemerides> getEphemerides() {
        return ephemerides;
    }
}
