/*
 * Read-only readings of one station. Most values are kept as the strings the service sent.
 */
package com.calterel.android.calterel.model.weather;

import java.util.Date;

/**
 * The last readings of one weather station.
 */
public class CentralinaProperties {
    private String station;
    private String source;
    /**
     * A boxed Float, so a missing temperature stays null instead of 0. Callers must check it
     * before unboxing to a float.
     */
    private Float temperature;
    private String altitude;
    private Date localDate;
    /**
     * Current precipitation, the day's total and the wind speed stay strings. They show as sent
     * and must be parsed for any arithmetic.
     */
    private String precipation;
    private String precipitationDailyAccumulation;
    private String windSpeedKmH;

    public String getStation() {
        return station;
    }

    public String getSource() {
        return source;
    }

    public Float getTemperature() {
        return temperature;
    }

    public String getAltitude() {
        return altitude;
    }

    public Date getLocalDate() {
        return localDate;
    }

    public String getPrecipation() {
        return precipation;
    }

    public String getPrecipitationDailyAccumulation() {
        return precipitationDailyAccumulation;
    }

    public String getWindSpeedKmH() {
        return windSpeedKmH;
    }
}
