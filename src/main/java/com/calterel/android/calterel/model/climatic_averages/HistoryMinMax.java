/*
 * Gson model of the two boxed temperatures, which stay null when their keys are missing.
 */
package com.calterel.android.calterel.model.climatic_averages;

import com.google.gson.annotations.SerializedName;

/**
 * Lowest and highest temperature ever recorded at the place (min_max_storico), in Celsius.
 */
public class HistoryMinMax {
    @SerializedName("t_max")
    private Float maxTemperature;
    @SerializedName("t_min")
    private Float minimumTemperature;
}
