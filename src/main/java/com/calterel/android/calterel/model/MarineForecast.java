/*
 * Wraps one marine row map without copying it, plus a last-row flag that the list builder sets
 * afterwards and that is false by default.
 */
package com.calterel.android.calterel.model;

import java.util.Map;

/**
 * One hourly marine forecast row (a "riga" map of the marine block: ora, altezza_onda, sea_ico ...).
 */
public class MarineForecast {

    private final Map<String, String> data;

    /** The last row of the marine section draws no divider below it. */
    private boolean lastRow = false;

    public MarineForecast(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }

    public boolean isLastRow() {
        return lastRow;
    }

    public void setLastRow(boolean lastRow) {
        this.lastRow = lastRow;
    }
}
