/*
 * Gson model of a daily record whose temperature getters take the unit to return. A Fahrenheit
 * request converts through TempUtils on each call, so the stored Celsius values never change.
 */
package com.calterel.android.calterel.model.climatic_averages;

import com.google.gson.annotations.SerializedName;
import com.calterel.android.calterel.utils.TempUtils;

/**
 * Absolute record of one day of the year (records_assoluti_per_giorno). Temperatures are stored in Celsius as received; the getters convert on request.
 */
public class AbsoluteRecord {
    @SerializedName("t_max")
    private Float maxTemperature;
    @SerializedName("t_min")
    private Float minimumTemperature;
    /**
     * Plain int, so a missing year reads as 0.
     */
    @SerializedName("anno_t_max")
    private int yearOfMaximumTemperature;
    @SerializedName("anno_t_min")
    private int yearOfMinimumTemperature;

    /**
     * Null and CELSIUS pass through unchanged, so a missing reading stays null instead of failing
     * on unboxing; any other unit is treated as Fahrenheit.
     */
    private static Float convert(Float celsius, ClimaticAverages.TemperatureUnit unit) {
        if (celsius == null || unit.equals(ClimaticAverages.TemperatureUnit.CELSIUS))
            return celsius;
        return TempUtils.convertCelsiusToFahrenheit(celsius);
    }

    public Float getMaxTemperature(ClimaticAverages.TemperatureUnit unit) {
        return convert(maxTemperature, unit);
    }

    public Float getMinimumTemperature(ClimaticAverages.TemperatureUnit unit) {
        return convert(minimumTemperature, unit);
    }

    public int getYearOfMaximumTemperature() {
        return yearOfMaximumTemperature;
    }

    public int getYearOfMinimumTemperature() {
        return yearOfMinimumTemperature;
    }
}
