/*
 * Draws the mini widget on the widget_old_mini layout, with no clock. With weather data it shows
 * the weather icon, the rounded current temperature, the city, the description, and today's high
 * and low in the unit chosen by the temp_unit preference. Without a location it shows only the
 * no-location message. Each render ends with text scaling and an AppWidgetManager update. The
 * static updateAppWidget merely enqueues a forced worker update for one widget.
 */
package com.calterel.android.calterel.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.utils.MeteoResourceUtil;

public class calteRelMiniWidget extends BaseAppWidgetProvider {

    @Override
    void updateWidgetWithMeteoData(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Meteo meteo) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_old_mini);
        setContainerVisible(context, remoteViews, appWidgetId);
        setButtonsIntent(context, remoteViews, appWidgetId, meteo);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Celsius is the default; any value other than "c" switches every reading below to the
        // F-suffixed fields.
        String temp_unit = prefs.getString("temp_unit", "c");

        //today weather icon
        remoteViews.setImageViewResource(R.id.widget_weather_icon, MeteoResourceUtil.getWeatherIcon(context, meteo.getSituazione().get("simbolo")));

        String temperatura = "";
        if (temp_unit.equals("c")) {
            // Example: "7,4°C" becomes "7,4", then 7.4, then "7°". The int cast truncates toward
            // zero, so "-0,8" shows "0°". Non-numeric text throws NumberFormatException.
            temperatura = meteo.getSituazione().get("temperatura").replaceAll("\\°C", "").replaceAll("\\°","");
            if(temperatura.contains(","))
                temperatura = ((int)Double.parseDouble(temperatura.replaceAll(",", "."))) + "°";
            else
                temperatura = ((int)Double.parseDouble(temperatura)) + "°";
        } else {
            temperatura = meteo.getSituazione().get("temperaturaF").replaceAll("\\°F", "").replaceAll("\\°","");
            if(temperatura.contains(","))
                temperatura = ((int)Double.parseDouble(temperatura.replaceAll(",", "."))) + "°";
            else
                temperatura = ((int)Double.parseDouble(temperatura)) + "°";
        }

        remoteViews.setTextViewText(R.id.TextTemperature, temperatura);
        remoteViews.setTextViewText(R.id.cityWidget, meteo.getLocalita().get("nome"));
        remoteViews.setTextViewText(R.id.widget_weather_description, meteo.getDescrizione());
        if (temp_unit.equals("c")) {
            // Today's high and low are the first daily entry's strings, shown unrounded.
            remoteViews.setTextViewText(R.id.TextWeatherHi, meteo.getDaily().get(0).get("max"));
            remoteViews.setTextViewText(R.id.TextWeatherLo, meteo.getDaily().get(0).get("min"));
        } else {
            remoteViews.setTextViewText(R.id.TextWeatherHi, meteo.getDaily().get(0).get("maxF"));
            remoteViews.setTextViewText(R.id.TextWeatherLo, meteo.getDaily().get(0).get("minF"));
        }

        setBackground(context, remoteViews, appWidgetId, null);
        WidgetTextScale.apply(context, remoteViews);
        // Pushed last so the background and text scaling above are part of the update.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    @Override
    void updateWidgetWithNoLocation(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_old_mini);
        setNoLocationMessage(context, remoteViews, appWidgetId);
        WidgetTextScale.apply(context, remoteViews);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * The older entry point (configuration screens, clock job): asks the worker for a forced
     * update of this widget.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Forced requests of this provider share one unique name and use REPLACE. Calling this for
        // two widgets in quick succession can leave only the second request pending.
        WidgetUpdateWorker.enqueueForcedUpdate(context, calteRelMiniWidget.class, new int[]{appWidgetId});
    }
}
