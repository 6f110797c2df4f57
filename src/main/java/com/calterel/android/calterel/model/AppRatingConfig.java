/*
 * Holds the rating-dialog thresholds read from the forecast answer. MeteoHandler fixes the two day
 * counts when it builds the object from the appRating attributes. The period list starts empty and
 * is filled afterwards by adding to the list that getPeriods returns. Both classes are
 * Serializable, so the config can travel with the Meteo it belongs to.
 */
package com.calterel.android.calterel.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * When the rating dialog is offered (the "appRating" block of the forecast answer): after stopDays since the first
 * launch once "don't show again" was chosen, after pauseDays once "remind me later" was, otherwise as soon as the
 * launches of a period (counted within its days since the first launch) are reached.
 */
public class AppRatingConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int stopDays;
    private final int pauseDays;
    /**
     * Never null and handed out as is: callers add Period entries to this very list.
     */
    private final ArrayList<Period> periods = new ArrayList<>();

    public AppRatingConfig(int stopDays, int pauseDays) {
        this.stopDays = stopDays;
        this.pauseDays = pauseDays;
    }

    public int getStopDays() {
        return stopDays;
    }

    public int getPauseDays() {
        return pauseDays;
    }

    public ArrayList<Period> getPeriods() {
        return periods;
    }

    public static class Period implements Serializable {
        private static final long serialVersionUID = 1L;

        private final int days;
        private final int launches;

        public Period(int days, int launches) {
            this.days = days;
            this.launches = launches;
        }

        public int getDays() {
            return days;
        }

        public int getLaunches() {
            return launches;
        }
    }
}
