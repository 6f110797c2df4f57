/*
 * Wraps the water temperature map as given, without copying, and exposes it as a plain Map.
 */
package com.calterel.android.calterel.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The sea water temperature row that ends today's marine section (the "acqua" map: temperatura, last_update,
 * next_update).
 */
public class MarineWaterTemperature {

    private final HashMap<String, String> data;

    public MarineWaterTemperature(HashMap<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
