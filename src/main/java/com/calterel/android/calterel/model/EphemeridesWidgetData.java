/*
 * Widget data for the ephemerides part of a day detail, keeping the Meteo and the day index;
 * unlike the climatic averages widget it is always visible.
 */
package com.calterel.android.calterel.model;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Modello dati per il widget delle Effemeridi.
 * Memorizza il meteoInfo e la dayIndex specifica per questo widget.
 */
public class EphemeridesWidgetData implements DayDetailWidget {

    private Meteo meteoInfo;
    private int dayIndex;

    public EphemeridesWidgetData(Meteo meteoInfo, int dayIndex) {
        this.meteoInfo = meteoInfo;
        this.dayIndex = dayIndex;
    }

    public Meteo getMeteoInfo() {
        return meteoInfo;
    }

    /**
     * Same lookup as the climatic averages widget: the day's "data" entry parsed as dd/MM/yyyy,
     * falling back to now on any missing or unparsable value.
     */
    public Date getSelectedDate() {
        Date selectedDate = new Date();
        if (meteoInfo.getDaily() != null && dayIndex < meteoInfo.getDaily().size()) {
            String formattedDate = (String) meteoInfo.getDaily().get(dayIndex).get("data");
            if (formattedDate != null) {
                try {
                    selectedDate = new SimpleDateFormat("dd/MM/yyyy").parse(formattedDate);
                } catch (ParseException e) {
                }
            }
        }
        return selectedDate;
    }

    @Override
    public void resolveVisibility(Context context, VisibilityCallback callback) {
        // Resolves synchronously, before resolveVisibility returns.
        callback.onVisibilityResolved(true);
    }
}
