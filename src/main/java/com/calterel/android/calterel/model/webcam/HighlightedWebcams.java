/*
 * Four read-only lists of localities, one per group. A group missing from the JSON stays null,
 * unlike Locality.getWebcams, which turns a missing list into an empty one.
 */
package com.calterel.android.calterel.model.webcam;

import java.util.List;

/**
 * The highlighted webcams of the webcam home, by group (Gson: {"top": [...], "cities": [...], "snow": [...],
 * "marine": [...]}, each a list of localities with their webcams).
 */
public class HighlightedWebcams {

    private List<Locality> top;

    private List<Locality> cities;

    private List<Locality> snow;

    private List<Locality> marine;

    public List<Locality> getTop() {
        return top;
    }

    public List<Locality> getCities() {
        return cities;
    }

    public List<Locality> getSnow() {
        return snow;
    }

    public List<Locality> getMarine() {
        return marine;
    }
}
