/*
 * Gson model of one day; temperatures convert to the requested unit in the getters, while symbol
 * and precipitation are returned as stored.
 */
package com.calterel.android.calterel.model.climatic_averages;

import com.google.gson.annotations.SerializedName;
import com.calterel.android.calterel.utils.TempUtils;

/**
 * One day of daily_min_max_for_year: temperatures in Celsius as received, weather symbol and precipitation sum.
 */
public class DailyMinMaxForYearRecord {
    /**
     * Primitive floats, so a missing value reads as 0 and, for Fahrenheit, converts as 0 Celsius
     * instead of staying null.
     */
    @SerializedName("t_max")
    private float maxTemperature;
    @SerializedName("t_min")
    private float minimumTemperature;
    @SerializedName("simbolo")
    private int symbol;
    @SerializedName("p_sum")
    private float pSum;

    /**
     * Any unit other than CELSIUS gives the Fahrenheit conversion.
     */
    public float getMaxTemperature(ClimaticAverages.TemperatureUnit unit) {
        return unit.equals(ClimaticAverages.TemperatureUnit.CELSIUS) ? maxTemperature : TempUtils.convertCelsiusToFahrenheit(maxTemperature);
    }

    public float getMinimumTemperature(ClimaticAverages.TemperatureUnit unit) {
        return unit.equals(ClimaticAverages.TemperatureUnit.CELSIUS) ? minimumTemperature : TempUtils.convertCelsiusToFahrenheit(minimumTemperature);
    }

    public int getSymbol() {
        return symbol;
    }

    public float getpSum() {
        return pSum;
    }
}
