/*
 * Describes one comparison source. Its display data is fixed in the constructor, and a forecast
 * list is attached later as the only mutable part.
 */
package com.calterel.android.calterel.model.compare;

import com.calterel.android.calterel.model.weather.Forecast;

import java.util.List;

/**
 * One forecast source of the comparison (the API "source" name, how it is shown, its logo) and its forecasts.
 */
public class ForecastSource {
    private final String name;
    private final String displayName;
    private final String description;
    private final String link;
    /**
     * An Android resource id for the logo, held as an int.
     */
    private final int iconResource;
    /**
     * Null until setForecastList is called, so readers must handle a source without forecasts.
     */
    private List<Forecast> forecastList;

    public ForecastSource(String name, String displayName, String description, String link, int iconResource) {
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.link = link;
        this.iconResource = iconResource;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }

    public int getIconResource() {
        return iconResource;
    }

    public List<Forecast> getForecastList() {
        return forecastList;
    }

    /**
     * Stores the given list itself, replacing any earlier one.
     */
    public void setForecastList(List<Forecast> forecastList) {
        this.forecastList = forecastList;
    }
}
