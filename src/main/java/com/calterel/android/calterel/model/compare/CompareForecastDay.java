/*
 * Immutable value built once per day for the comparison screen. It groups the day's label, the
 * base source, the other sources and the row count that every column is sized to.
 */
package com.calterel.android.calterel.model.compare;

import java.util.List;

/**
 * One day of the compare forecasts screen: the base source and the other sources with their forecasts of that day.
 */
public class CompareForecastDay {

    /** Days from today. */
    private final int dayIndex;

    /** The day's label. */
    private final String day;

    private final ForecastSource baseSource;

    /**
     * Stored as given, so later changes to the caller's list show here.
     */
    private final List<ForecastSource> otherSources;

    /** The number of forecast times of the day (those of the base source); every column gets as many rows. */
    private final int maxForecastCount;

    /** True when the screen shows this day only. */
    private final boolean singleDay;

    /**
     * All fields are final and set only here; nothing ties maxForecastCount to the lists, so the
     * caller must compute it from the base source.
     */
    public CompareForecastDay(int dayIndex, String day, ForecastSource baseSource, List<ForecastSource> otherSources,
                              int maxForecastCount, boolean singleDay) {
        this.dayIndex = dayIndex;
        this.day = day;
        this.baseSource = baseSource;
        this.otherSources = otherSources;
        this.maxForecastCount = maxForecastCount;
        this.singleDay = singleDay;
    }

    public int getDayIndex() {
        return dayIndex;
    }

    public String getDay() {
        return day;
    }

    public ForecastSource getBaseSource() {
        return baseSource;
    }

    public List<ForecastSource> getOtherSources() {
        return otherSources;
    }

    public int getMaxForecastCount() {
        return maxForecastCount;
    }

    public boolean isSingleDay() {
        return singleDay;
    }
}
