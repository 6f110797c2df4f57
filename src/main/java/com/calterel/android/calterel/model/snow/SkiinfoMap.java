/*
 * Read-only summary of one resort: its lift counts, snow depths at base and top, and its region.
 */
package com.calterel.android.calterel.model.snow;

/**
 * A ski resort of remote ski_info_resorts_map (Gson; the map is keyed by the meteo id).
 */
public class SkiinfoMap {
    private int id;
    private String name;
    private String regionId;
    private String province;
    /**
     * Kept as the raw text of the JSON; no date parsing happens here.
     */
    private String latestSnowDate;
    /**
     * Both lift counts read 0 when absent, so a ratio of open to total must guard against a zero
     * total.
     */
    private int openLifts;
    private int totalLifts;
    private double snowOnBase;
    private double snowOnTop;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRegionId() {
        return regionId;
    }

    public String getProvince() {
        return province;
    }

    public String getLatestSnowDate() {
        return latestSnowDate;
    }

    public int getOpenLifts() {
        return openLifts;
    }

    public int getTotalLifts() {
        return totalLifts;
    }

    public double getSnowOnBase() {
        return snowOnBase;
    }

    public double getSnowOnTop() {
        return snowOnTop;
    }
}
