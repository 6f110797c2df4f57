/*
 * Widget data for the climatic averages part of a day detail: it keeps the Meteo and the day
 * index, maps the index to a date, and is shown only when ClimaticAveragesLoader returns a model.
 */
package com.calterel.android.calterel.model;

import android.content.Context;

import com.calterel.android.calterel.manager.ClimaticAveragesLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Modello dati per il widget delle Medie Climatiche.
 * Implementa DayDetailWidget: risolve la propria disponibilita' tramite ClimaticAveragesLoader.
 */
public class ClimaticAveragesWidgetData implements DayDetailWidget {

    private int dayIndex;
    private Meteo meteoInfo;

    public ClimaticAveragesWidgetData(Meteo meteoInfo, int dayIndex) {
        this.meteoInfo = meteoInfo;
        this.dayIndex = dayIndex;
    }

    public int getDayIndex() {
        return dayIndex;
    }

    public Meteo getMeteoInfo() {
        return meteoInfo;
    }

    /**
     * Reads the day's "data" string from the daily list as dd/MM/yyyy; an index past the end, a
     * missing value or an unparsable string leaves the current date.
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
        // A null model hides the widget, any other model shows it; the favLID argument is not used
        // here.
        ClimaticAveragesLoader.load(context, meteoInfo, (model, favLID) ->
                callback.onVisibilityResolved(model != null));
    }
}
