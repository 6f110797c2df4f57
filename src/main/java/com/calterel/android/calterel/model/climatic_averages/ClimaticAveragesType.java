/*
 * Selects how the index of a series is read; the values carry no extra data.
 */
package com.calterel.android.calterel.model.climatic_averages;

/**
 * What one ClimaticAveragesPeriod series is indexed by: hours of the day, days of the year or months.
 */
public enum ClimaticAveragesType {
    HOURS,
    DAYS,
    MONTHS
}
