package com.calterel.android.calterel.model.snow;

/**
 * A ski resort of remote ski_info_resorts_map (Gson; the map is keyed by the meteo id).
 */
public class SkiinfoMap {
    private int id;
    private String name;
    private String regionId;
    private String province;
    private String latestSnowDate;
    private String openLifts;
    private String totalLifts;
    private String snowOnBase;
    private String snowOnTop;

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

    public String getOpenLifts() {
        return openLifts;
    }

    public String getTotalLifts() {
        return totalLifts;
    }

    public String getSnowOnBase() {
        return snowOnBase;
    }

    public String getSnowOnTop() {
        return snowOnTop;
    }
}
