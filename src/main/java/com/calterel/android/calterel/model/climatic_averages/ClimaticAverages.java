/*
 * Holds one climatic-averages response as Gson maps it from the JSON keys given in
 * @SerializedName. It groups three ClimaticAveragesPeriod series (hourly, daily, monthly), per-day
 * and per-month absolute records, a yearly daily min/max block, a historical min/max block and a
 * DataType block. Callers read each piece through its getter. isRecordsEnabled hands the decision
 * to DataType and falls back to false when that block is absent. The TemperatureUnit enum declared
 * here is the unit switch taken by ClimaticAveragesPeriod's temperature getters.
 */
package com.calterel.android.calterel.model.climatic_averages;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ClimaticAverages {

    /**
     * Unit selector for the ClimaticAveragesPeriod temperature getters: CELSIUS returns the stored
     * values rounded, and any other value goes through the Fahrenheit conversion.
     */
    public enum TemperatureUnit {
        CELSIUS,
        FAHRENHEIT,
    }

    @SerializedName("orarie")
    private ClimaticAveragesPeriod hours;

    @SerializedName("giorni")
    private ClimaticAveragesPeriod days;

    @SerializedName("mesi")
    private ClimaticAveragesPeriod months;

    @SerializedName("records_assoluti_per_giorno")
    private ArrayList<AbsoluteRecord> absoluteRecordsForDay;

    @SerializedName("records_assoluti_per_mese")
    private ArrayList<AbsoluteRecordForMonth> absoluteRecordsForMonth;

    @SerializedName("daily_min_max_for_year")
    private DailyMinMaxForYear dailyMinMaxForYear;

    @SerializedName("min_max_storico")
    private HistoryMinMax historyMinMax;

    @SerializedName("data_type")
    private DataType dataType;

    private int lid;

    public ArrayList<AbsoluteRecord> getAbsoluteRecordsForDay() {
        return absoluteRecordsForDay;
    }

    public ArrayList<AbsoluteRecordForMonth> getAbsoluteRecordsForMonth() {
        return absoluteRecordsForMonth;
    }

    public DailyMinMaxForYear getDailyMinMaxForYear() {
        return dailyMinMaxForYear;
    }

    public DataType getDataType() {
        return dataType;
    }

    public ClimaticAveragesPeriod getDays() {
        return days;
    }

    public HistoryMinMax getHistoryMinMax() {
        return historyMinMax;
    }

    public ClimaticAveragesPeriod getHours() {
        return hours;
    }

    public int getLid() {
        return lid;
    }

    public ClimaticAveragesPeriod getMonths() {
        return months;
    }

    public boolean isRecordsEnabled() {
        // dataType is null when the response carried no "data_type" object and it was never set,
        // so records count as disabled instead of throwing.
        if (dataType == null) return false;
        return dataType.isRecordsEnabled();
    }

    public void setAbsoluteRecordsForDay(ArrayList<AbsoluteRecord> absoluteRecordsForDay) {
        this.absoluteRecordsForDay = absoluteRecordsForDay;
    }

    public void setAbsoluteRecordsForMonth(ArrayList<AbsoluteRecordForMonth> absoluteRecordsForMonth) {
        this.absoluteRecordsForMonth = absoluteRecordsForMonth;
    }

    public void setDailyMinMaxForYear(DailyMinMaxForYear dailyMinMaxForYear) {
        this.dailyMinMaxForYear = dailyMinMaxForYear;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public void setDays(ClimaticAveragesPeriod days) {
        this.days = days;
    }

    public void setHistoryMinMax(HistoryMinMax historyMinMax) {
        this.historyMinMax = historyMinMax;
    }

    public void setHours(ClimaticAveragesPeriod hours) {
        this.hours = hours;
    }

    public void setLid(int lid) {
        this.lid = lid;
    }

    public void setMonths(ClimaticAveragesPeriod months) {
        this.months = months;
    }

}
