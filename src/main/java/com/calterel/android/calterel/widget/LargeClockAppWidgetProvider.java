/*
 * Builds the large-clock widget's RemoteViews and publishes them through the AppWidgetManager,
 * either as a no-location message or filled from a Meteo object. The weather path sets the clock
 * formats, weather icon, city, description, the day's high and low in the unit named by the
 * "temp_unit" preference, sun and moon times and the moon icon. It then applies text scaling and
 * pushes the views. Finally it hands the base class a callback that renders again with the fetch
 * flag off, so that second render requests nothing further.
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

import java.util.Map;

public class LargeClockAppWidgetProvider extends BaseAppWidgetProvider {

	@Override
	void updateWidgetWithMeteoData(Context context, AppWidgetManager manager, int widgetId, Meteo meteo) {
		// The public entry always passes true, so the first render asks for ephemerides; only the
		// callback's re-render passes false.
		updateWidgetWithMeteoData(context, manager, widgetId, meteo, true);
	}

	@Override
	void updateWidgetWithNoLocation(Context context, AppWidgetManager manager, int widgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_large_clock);
		setNoLocationMessage(context, views, widgetId);
		WidgetTextScale.apply(context, views);
		manager.updateAppWidget(widgetId, views);
	}

	private void updateWidgetWithMeteoData(Context context, AppWidgetManager manager, int widgetId, Meteo meteo, boolean fetchEphemerides) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_large_clock);
		setContainerVisible(context, views, widgetId);

		views.setViewVisibility(R.id.clock_container, View.VISIBLE);

		setButtonsIntent(context, views, widgetId, meteo);

		// Shared Preferences to get the user preference in temp unit
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Any stored value other than "c" selects the Fahrenheit keys below; an unset preference
		// falls back to "c".
		String tempPref = prefs.getString("temp_unit", "c");

		// Both the 12-hour and 24-hour formats get the same patterns, so the hour always shows as
		// two-digit 24-hour "HH" whatever the device's clock setting.
		views.setCharSequence(R.id.txtClockHour, "setFormat12Hour", "HH");
		views.setCharSequence(R.id.txtClockHour, "setFormat24Hour", "HH");
		views.setCharSequence(R.id.txtClockMinute, "setFormat12Hour", "mm");
		views.setCharSequence(R.id.txtClockMinute, "setFormat24Hour", "mm");

		// The "simbolo" entry of the current situation is mapped to a drawable by
		// MeteoResourceUtil.
		views.setImageViewResource(R.id.widget_weather_icon, MeteoResourceUtil.getWeatherIcon(context, meteo.getSituazione().get("simbolo")));

		// The temperature is only parsed here; this layout does not show it
		try {
		if (tempPref.equals("c")) {
			// A decimal comma becomes a dot, e.g. "12,5°C" -> "12.5". A value that is missing or
			// does not parse is ignored, so the widget is still updated.
			String temp = meteo.getSituazione().get("temperatura").replaceAll("\\°C", "").replaceAll("\\°", "");
			if (temp.contains(",")) {
				Double.parseDouble(temp.replaceAll(",", "\\."));
			} else {
				Double.parseDouble(temp);
			}
		} else {
			String temp = meteo.getSituazione().get("temperaturaF").replaceAll("\\°F", "").replaceAll("\\°", "");
			if (temp.contains(",")) {
				Double.parseDouble(temp.replaceAll(",", "\\."));
			} else {
				Double.parseDouble(temp);
			}
		}
		} catch (NullPointerException | NumberFormatException ignored) {
			// This layout does not show the temperature.
		}

		views.setTextViewText(R.id.cityWidget, meteo.getLocalita().get("nome"));
		views.setTextViewText(R.id.widget_weather_description, meteo.getDescrizione());

		// The same preference test chooses "max"/"min" or "maxF"/"minF" from the first daily
		// entry, so the daily list needs at least one element here.
		if (tempPref.equals("c")) {
			views.setTextViewText(R.id.high, meteo.getDaily().get(0).get("max"));
			views.setTextViewText(R.id.low, meteo.getDaily().get(0).get("min"));
		} else {
			views.setTextViewText(R.id.high, meteo.getDaily().get(0).get("maxF"));
			views.setTextViewText(R.id.low, meteo.getDaily().get(0).get("minF"));
		}
		views.setTextViewText(R.id.sunLow, meteo.getEffemeridi().get("sole_sorge"));
		views.setTextViewText(R.id.sunHigh, meteo.getEffemeridi().get("sole_tramonta"));
		views.setTextViewText(R.id.moonLow, meteo.getEffemeridi().get("luna_leva"));
		views.setTextViewText(R.id.moonHigh, meteo.getEffemeridi().get("luna_cala"));

		views.setImageViewResource(R.id.widget_moon_icon, MeteoResourceUtil.getMoonPhaseResource(context, meteo.getEffemeridi()));
		setBackground(context, views, widgetId, meteo);
		// Scaling runs after every text is set and before updateAppWidget, so the size actions go
		// out in the same update.
		WidgetTextScale.apply(context, views);
		manager.updateAppWidget(widgetId, views);

		// The false flag passed by the callback ends the chain after one extra render.
		if (fetchEphemerides) {
			fetchAndApplyEphemerides(context, widgetId, meteo,
					() -> updateWidgetWithMeteoData(context, AppWidgetManager.getInstance(context), widgetId, meteo, false));
		}
	}


}
