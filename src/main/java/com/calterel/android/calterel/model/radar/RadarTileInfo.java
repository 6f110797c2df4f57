/*
 * One parsed frame exposed through getters only. The timestamp is a long, and forecast reads false
 * when the key is missing.
 */
package com.calterel.android.calterel.model.radar;

/**
 * One frame of the radar config: its time, the URL template of its tiles and whether it is a forecast frame.
 */
public class RadarTileInfo {

    private long timestamp;

    private String url;

    private boolean forecast;

    public long getTimestamp() {
        return timestamp;
    }

    public String getUrl() {
        return url;
    }

    public boolean isForecast() {
        return forecast;
    }
}
