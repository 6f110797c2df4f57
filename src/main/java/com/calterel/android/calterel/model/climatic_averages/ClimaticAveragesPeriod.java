/*
 * Holds one series of climatic averages as parallel lists that Gson fills from JSON keys:
 * precipitation, humidity, and mean, minimum and maximum temperature. It also holds dates and a
 * ClimaticAveragesType, which are set in code. Temperatures are stored in Celsius. Each
 * temperature getter takes a TemperatureUnit and either rounds the values to one decimal into a
 * new list or passes the list to TempUtils for Fahrenheit conversion. Setters replace lists by
 * reference, and setTypeEnum returns the object so a type can be attached inside a chained call.
 */
package com.calterel.android.calterel.model.climatic_averages;

import com.google.gson.annotations.SerializedName;
import com.calterel.android.calterel.utils.TempUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.stream.Collectors;

public class ClimaticAveragesPeriod {

    @SerializedName("p_mean")
    private ArrayList<Integer> precipitations;

    @SerializedName("um_mean")
    private ArrayList<Float> averageUmidityPercentages;

    @SerializedName("t_mean")
    private ArrayList<Float> averageTemperatures;

    @SerializedName("t_min")
    private ArrayList<Float> minimumTemperatures;

    @SerializedName("t_max")
    private ArrayList<Float> maximumTemperatures;

    private ArrayList<Date> dates;

    private ClimaticAveragesType type;

    public ArrayList<Float> getAverageTemperatures(ClimaticAverages.TemperatureUnit unit) {
        // Rounds each value to one decimal without touching the stored list: 21.46 becomes
        // round(214.6) = 215, then 215 / 10f = 21.5. A null list, or a null element unboxed for
        // the multiplication, throws NullPointerException.
        if (unit.equals(ClimaticAverages.TemperatureUnit.CELSIUS))
            return averageTemperatures.stream().map(f -> (Math.round(f * 10) / 10f)).collect(Collectors.toCollection(ArrayList<Float>::new));
        else return TempUtils.convertCelsiusToFahrenheitList(averageTemperatures);
    }

    public ArrayList<Float> getAverageUmidityPercentages() {
        return averageUmidityPercentages;
    }

    public ArrayList<Date> getDates() {
        return dates;
    }

    public ArrayList<Float> getMaximumTemperatures(ClimaticAverages.TemperatureUnit unit) {
        // Same rounding or conversion path as getAverageTemperatures, applied to the daily maxima
        // list.
        if (unit.equals(ClimaticAverages.TemperatureUnit.CELSIUS))
            return maximumTemperatures.stream().map(f -> (Math.round(f * 10) / 10f)).collect(Collectors.toCollection(ArrayList<Float>::new));
        else return TempUtils.convertCelsiusToFahrenheitList(maximumTemperatures);
    }

    public ArrayList<Float> getMinimumTemperatures(ClimaticAverages.TemperatureUnit unit) {
        // Same rounding or conversion path as getAverageTemperatures, applied to the minima list.
        if (unit.equals(ClimaticAverages.TemperatureUnit.CELSIUS))
            return minimumTemperatures.stream().map(f -> (Math.round(f * 10) / 10f)).collect(Collectors.toCollection(ArrayList<Float>::new));
        else return TempUtils.convertCelsiusToFahrenheitList(minimumTemperatures);
    }

    public ArrayList<Integer> getPrecipitations() {
        return precipitations;
    }

    public ClimaticAveragesType getType() {
        return type;
    }

    public void setAverageTemperatures(ArrayList<Float> averageTemperatures) {
        this.averageTemperatures = averageTemperatures;
    }

    public void setAverageUmidityPercentages(ArrayList<Float> averageUmidityPercentages) {
        this.averageUmidityPercentages = averageUmidityPercentages;
    }

    public void setDates(ArrayList<Date> dates) {
        this.dates = dates;
    }

    public void setMaximumTemperatures(ArrayList<Float> maximumTemperatures) {
        this.maximumTemperatures = maximumTemperatures;
    }

    public void setMinimumTemperatures(ArrayList<Float> minimumTemperatures) {
        this.minimumTemperatures = minimumTemperatures;
    }

    public void setPrecipitations(ArrayList<Integer> precipitations) {
        this.precipitations = precipitations;
    }

    public void setType(ClimaticAveragesType type) {
        this.type = type;
    }

    /**
     * Reads the same field as getType, so the two getters are interchangeable.
     */
    public ClimaticAveragesType getTypeEnum() {
        return type;
    }

    /**
     * Unlike setType, returns this so the type can be set inside a chained expression, for example
     * while building a period to pass on.
     */
    public ClimaticAveragesPeriod setTypeEnum(ClimaticAveragesType type) {
        this.type = type;
        return this;
    }

}
