/*
 * Pairs a resort with its meteo id, which is the map key and not part of the resort's own JSON.
 * Both values are set by the constructor, and nothing in the class changes them.
 */
package com.calterel.android.calterel.model.snow;

/**
 * A ski resort with the meteo id it is keyed by.
 */
public class Skiinfo {
    private String meteoId;
    private SkiinfoMap skiinfoMap;

    public Skiinfo(String meteoId, SkiinfoMap skiinfoMap) {
        this.meteoId = meteoId;
        this.skiinfoMap = skiinfoMap;
    }

    public String getMeteoId() {
        return meteoId;
    }

    public SkiinfoMap getSkiinfoMap() {
        return skiinfoMap;
    }
}
