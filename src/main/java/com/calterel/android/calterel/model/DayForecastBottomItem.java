/*
 * Holds the flags and solar strings the day detail list reads to draw its closing row; everything
 * starts off or null and is set by the list builder after creation.
 */
package com.calterel.android.calterel.model;

/**
 * The row after a day's hourly forecasts in the day detail: the solar production box and the compare forecasts
 * button. The solar box shows once both solar values are set.
 */
public class DayForecastBottomItem {

    /**
     * Off by default, so the button shows only once the builder enables it.
     */
    private boolean canShowCompareForecasts = false;

    /** Set when a marine section follows the row; the row shows no scroll button for it at present. */
    private boolean canShowScrollForMarine = false;

    /** Total watts of the day ("watt_totali"). */
    private String totalWatt = null;

    /** Production of a 3 kW plant ("impianto_3kw"). */
    private String wattImpianto = null;

    /**
     * True when the row carries a button (compare forecasts). With no button and no solar box the row shows nothing,
     * and the last hourly row closes the list.
     */
    public boolean canShowButton() {
        return canShowCompareForecasts;
    }

    public boolean canShowSolarData() {
        // Both strings must be set, so calling setSolarWattData with either one null hides the
        // box.
        return totalWatt != null && wattImpianto != null;
    }

    public boolean canShowCompareForecasts() {
        return canShowCompareForecasts;
    }

    public void setCanShowCompareForecasts(boolean canShowCompareForecasts) {
        this.canShowCompareForecasts = canShowCompareForecasts;
    }

    public void setCanShowScrollForMarine(boolean canShowScrollForMarine) {
        this.canShowScrollForMarine = canShowScrollForMarine;
    }

    /**
     * Takes both values at once so the pair always changes together.
     */
    public void setSolarWattData(String totalWatt, String wattImpianto) {
        this.totalWatt = totalWatt;
        this.wattImpianto = wattImpianto;
    }

    public String getTotalWatt() {
        return totalWatt;
    }

    public String getWattImpianto() {
        return wattImpianto;
    }
}
