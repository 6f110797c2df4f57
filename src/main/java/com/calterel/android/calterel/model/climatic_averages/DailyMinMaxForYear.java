/*
 * Gson wrapper whose only content is the records array; getRecords returns null when that key is
 * absent.
 */
package com.calterel.android.calterel.model.climatic_averages;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Minimum and maximum of each day of the current year (daily_min_max_for_year), one record per day.
 */
public class DailyMinMaxForYear {
    @SerializedName("records")
    private List<DailyMinMaxForYearRecord> records;

    public List<DailyMinMaxForYearRecord> getRecords() {
        return records;
    }
}
