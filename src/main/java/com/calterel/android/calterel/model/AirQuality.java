/*
 * Plain serializable holder for the air quality widget, filled by setters and read by the widget's
 * view code. Its defaults (0 indices, null texts and colours) all mean no data, so a fresh
 * instance shows nothing. Being Serializable, it can travel in a Bundle or an Intent extra.
 */
package com.calterel.android.calterel.model;

import java.io.Serializable;

/**
 * Air quality summary for the home widget: the current index with its label and colour, and the index and colour of
 * each of the next three days. Built by AirQualityManager.getAirQualityWidgetInfo. An index of 0 or less, or a null
 * colour, means the value is missing and its block is hidden.
 */
public class AirQuality implements Serializable {

    /**
     * Defaults to 0, which counts as missing until a positive index is set.
     */
    private int realTimeIndex = 0;

    /**
     * Text shown with the current index; null leaves it without a label.
     */
    private String realTimeIndexLabel = null;

    /** A colour Color.parseColor accepts, such as "#RRGGBB". */
    private String realTimeValueColor = null;

    /**
     * Index for the first of the next three days; the same 0-means-missing rule applies to
     * day2Index and day3Index.
     */
    private int day1Index = 0;

    /**
     * The colour strings of the days follow realTimeValueColor's format; null hides that day's
     * block.
     */
    private String day1ValueColor = null;

    private int day2Index = 0;

    private String day2ValueColor = null;

    private int day3Index = 0;

    private String day3ValueColor = null;

    /** Today's pollen level in the wording of the widget_air_pollen_value_* strings, or null. */
    private String pollenValue = null;

    /** Set when a marine or ski widget is on the home too: the air quality widget then starts collapsible. */
    private boolean marineOrMountain = false;

    /**
     * Values of 0 or below mean there is no current reading.
     */
    public int getRealTimeIndex() {
        return realTimeIndex;
    }

    public void setRealTimeIndex(int realTimeIndex) {
        this.realTimeIndex = realTimeIndex;
    }

    public String getRealTimeIndexLabel() {
        return realTimeIndexLabel;
    }

    public void setRealTimeIndexLabel(String realTimeIndexLabel) {
        this.realTimeIndexLabel = realTimeIndexLabel;
    }

    public String getRealTimeValueColor() {
        return realTimeValueColor;
    }

    public void setRealTimeValueColor(String realTimeValueColor) {
        this.realTimeValueColor = realTimeValueColor;
    }

    public int getDay1Index() {
        return day1Index;
    }

    public void setDay1Index(int day1Index) {
        this.day1Index = day1Index;
    }

    public String getDay1ValueColor() {
        return day1ValueColor;
    }

    public void setDay1ValueColor(String day1ValueColor) {
        this.day1ValueColor = day1ValueColor;
    }

    public int getDay2Index() {
        return day2Index;
    }

    public void setDay2Index(int day2Index) {
        this.day2Index = day2Index;
    }

    public String getDay2ValueColor() {
        return day2ValueColor;
    }

    public void setDay2ValueColor(String day2ValueColor) {
        this.day2ValueColor = day2ValueColor;
    }

    public int getDay3Index() {
        return day3Index;
    }

    public void setDay3Index(int day3Index) {
        this.day3Index = day3Index;
    }

    public String getDay3ValueColor() {
        return day3ValueColor;
    }

    public void setDay3ValueColor(String day3ValueColor) {
        this.day3ValueColor = day3ValueColor;
    }

    public String getPollenValue() {
        return pollenValue;
    }

    public void setPollenValue(String pollenValue) {
        this.pollenValue = pollenValue;
    }

    public boolean isMarineOrMountain() {
        return marineOrMountain;
    }

    public void setMarineOrMountain(boolean marineOrMountain) {
        this.marineOrMountain = marineOrMountain;
    }
}
