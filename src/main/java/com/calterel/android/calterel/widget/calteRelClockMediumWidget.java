/*
 * Draws the medium clock widget on the widget_old_large layout. With weather data it shows a
 * 24-hour clock, the weather icon, the rounded current temperature, the city, the description, and
 * today's high and low in the unit picked by the temp_unit preference. Without a location it shows
 * only the no-location message. Each render ends by scaling text and pushing the views to
 * AppWidgetManager. The static updateAppWidget draws nothing itself and only asks the worker for a
 * forced update.
 */
package com.calterel.android.calterel.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.utils.MeteoResourceUtil;

public class calteRelClockMediumWidget extends BaseAppWidgetProvider {

    @Override
    void updateWidgetWithMeteoData(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Meteo meteo) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_old_large);
        setContainerVisible(context, remoteViews, appWidgetId);
        remoteViews.setViewVisibility(R.id.clock_container, View.VISIBLE);
        setButtonsIntent(context, remoteViews, appWidgetId, meteo);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to Celsius; any stored value other than "c" selects the Fahrenheit fields
        // below.
        String temp_unit = prefs.getString("temp_unit", "c");

        // Giving the 12-hour and 24-hour formats the same pattern keeps the clock in 24-hour
        // digits whatever the device setting.
        remoteViews.setCharSequence (R.id.txtClockHour, "setFormat12Hour", "HH");
        remoteViews.setCharSequence (R.id.txtClockHour, "setFormat24Hour", "HH");
        remoteViews.setCharSequence (R.id.txtClockMinute, "setFormat12Hour", "mm");
        remoteViews.setCharSequence (R.id.txtClockMinute, "setFormat24Hour", "mm");

        //today weather icon
        remoteViews.setImageViewResource(R.id.widget_weather_icon, MeteoResourceUtil.getWeatherIcon(context, meteo.getSituazione().get("simbolo")));

        String temperatura = "";
        if (temp_unit.equals("c")) {
            // Example: "21,7°C" loses its unit to become "21,7", the comma turns into a dot, and
            // the cast truncates 21.7 to "21°". Likewise "-3,6" becomes "-3°". A value that is
            // still not numeric after stripping throws NumberFormatException here.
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
            // High and low come from the first daily entry and are shown as stored, without the
            // rounding applied to the current temperature.
            remoteViews.setTextViewText(R.id.TextWeatherHi, meteo.getDaily().get(0).get("max"));
            remoteViews.setTextViewText(R.id.TextWeatherLo, meteo.getDaily().get(0).get("min"));
        } else {
            remoteViews.setTextViewText(R.id.TextWeatherHi, meteo.getDaily().get(0).get("maxF"));
            remoteViews.setTextViewText(R.id.TextWeatherLo, meteo.getDaily().get(0).get("minF"));
        }

        setBackground(context, remoteViews, appWidgetId, null);
        WidgetTextScale.apply(context, remoteViews);
        // Runs last so the pushed views carry the background and text scaling set just above.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    @Override
    void updateWidgetWithNoLocation(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_old_large);
        setNoLocationMessage(context, remoteViews, appWidgetId);
        WidgetTextScale.apply(context, remoteViews);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * The older entry point (configuration screens, clock job): asks the worker for a forced
     * update of this widget.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Forced requests use one unique name per provider with REPLACE. A newer call therefore
        // replaces a still-pending forced request of this provider, even one that targets another
        // widget.
        WidgetUpdateWorker.enqueueForcedUpdate(context, calteRelClockMediumWidget.class, new int[]{appWidgetId});
    }
}
