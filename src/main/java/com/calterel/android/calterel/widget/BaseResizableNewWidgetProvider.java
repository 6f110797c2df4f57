/*
 * Builds weather widget layouts for five size buckets from one Meteo snapshot and hands them to
 * AppWidgetManager. On Android 12 (API S) and later it passes all five as a size-keyed RemoteViews
 * map; on older versions it passes only the single layout that best fits the widget's reported
 * bounds. Each create*Widget method inflates its own layout and shows a no-location message when
 * meteo is null; otherwise it fills progressively more data, from icon, temperature and city in
 * the micro layout up to hourly forecast, wind arrow and air quality in the extra-large one. Every
 * build reads the temperature unit from the "temp_unit" default preference. Drawing runs through
 * createFluidWidget, which redraws once more after fetching ephemerides.
 */
package com.calterel.android.calterel.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.ArrayMap;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.AirQualityManager;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.utils.MeteoResourceUtil;
import com.calterel.android.calterel.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseResizableNewWidgetProvider extends BaseAppWidgetProvider {

    /**
     * Builds all five layouts up front, even on older platforms where only one is shown, and keys
     * each by the minimum size in dp from which it applies. The same five keys are repeated in
     * createFluidWidget for the pre-S lookup, so the two lists must be changed together or that
     * lookup will miss.
     */
    private ArrayMap<SizeF, RemoteViews> getWidgetViewMapping(Context context
            , AppWidgetManager appWidgetManager
            , int widgetId, Meteo meteo) {

        RemoteViews extraLargeWidget = createExtraLargeWidget(context, widgetId, meteo);
        RemoteViews largeWidget = createLargeWidget(context, widgetId, meteo);
        RemoteViews mediumWidget = createMediumWidget(context, widgetId, meteo);
        RemoteViews miniWidget = createMiniWidget(context, widgetId, meteo);
        RemoteViews mircoWidget = createMicroWidget(context, widgetId, meteo);

        // Map each minimum widget size to the remote views used from that size up.
        ArrayMap<SizeF, RemoteViews> viewMapping = new ArrayMap<>();
        viewMapping.put(new SizeF(0, 0), mircoWidget);
        // A wide but short widget (at least 300 wide, under 150 tall) gets the mini layout, while
        // a 150x150 square gets medium. Both width and height are compared, so neither of these
        // two keys ranks above the other.
        viewMapping.put(new SizeF(300, 0), miniWidget);
        viewMapping.put(new SizeF(150, 150), mediumWidget);
        viewMapping.put(new SizeF(300, 150), largeWidget);
        viewMapping.put(new SizeF(300, 330), extraLargeWidget);

        // Text scaling is applied to every layout, including the bare no-location layouts returned
        // early when meteo is null.
        for(RemoteViews view: viewMapping.values())
            WidgetTextScale.apply(context, view);
        return viewMapping;
    }

    /**
     * Fills the richest layout: everything the large layout shows, plus a seven-slot hourly
     * forecast, a rotated wind arrow, wind, humidity, rain and pressure text, and an air-quality
     * block shown only for a non-zero index.
     */
    RemoteViews createExtraLargeWidget(Context context, int widgetId, Meteo meteo) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_extralarge);

        // Returns before any field of meteo is read, so a null meteo only yields the no-location
        // layout. Every create method here follows this same guard.
        if(meteo == null) {
            setNoLocationMessage(context, remoteViews, widgetId);
            return remoteViews;
        } else {
            setContainerVisible(context, remoteViews, widgetId);
        }

        setButtonsIntent(context, remoteViews, widgetId, meteo);

        // Any stored value other than "c" is treated as Fahrenheit and reads the F-suffixed keys
        // below. A missing preference defaults to Celsius.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String tempUnit = sharedPrefs.getString("temp_unit","c");
        //Weather symbol
        String simbolTemp = meteo.getSituazione().get("simbolo");


        //setting icon
        remoteViews.setImageViewResource(R.id.widget_weather_icon, MeteoResourceUtil.getWeatherIcon(context,simbolTemp));


        String temperatureTextWidget;
        String temp;
        //Temperature
        if(tempUnit.equals("c")) {
            // Strips the unit and degree sign, parses the number and drops the fraction. Example:
            // "12,7°C" becomes "12,7", then "12.7", then 12, and is shown as "12°". A value that
            // is still not numeric after stripping makes Double.parseDouble throw, and nothing
            // here catches it.
            temp = meteo.getSituazione().get("temperatura").replaceAll("\\°C", "").replaceAll("\\°", "");
            // Commas are turned into dots because Double.parseDouble accepts only a dot. The int
            // cast truncates toward zero, so -0.6 shows as "0°" and -3.9 as "-3°".
            if (temp.contains(",")) {
                temp = temp.replaceAll(",", ".");
                int current = (int) Double.parseDouble(temp);
                temperatureTextWidget = current+"°";
            } else {
                int current = (int) Double.parseDouble(temp);
                temperatureTextWidget = current+"°";
            }
        }
        else{
            // Same parsing as the Celsius branch, applied to the Fahrenheit value after removing
            // "°F".
            temp = meteo.getSituazione().get("temperaturaF").replaceAll("\\°F", "").replaceAll("\\°", "");
            if (temp.contains(",")) {
                temp = temp.replaceAll(",", ".");
                int current = (int) Double.parseDouble(temp);
                temperatureTextWidget = current+"°";
            } else {
                int current = (int) Double.parseDouble(temp);
                temperatureTextWidget = current+"°";
            }
        }

        remoteViews.setTextViewText(R.id.tempWidgetBigSize, temperatureTextWidget);






        String cityText = meteo.getLocalita().get("nome");
        remoteViews.setTextViewText(R.id.cityWidget, cityText);
        remoteViews.setTextViewText(R.id.widget_weather_description, meteo.getDescrizione());

        //Max-Min Temperatures
        if(tempUnit.equals("c")) {
            // Daily max and min are shown exactly as stored in the first daily entry, without the
            // parsing and truncation used for the current temperature.
            remoteViews.setTextViewText(R.id.high, meteo.getDaily().get(0).get("max"));
            remoteViews.setTextViewText(R.id.low, meteo.getDaily().get(0).get("min"));
        }
        else{
            remoteViews.setTextViewText(R.id.high, meteo.getDaily().get(0).get("maxF"));
            remoteViews.setTextViewText(R.id.low, meteo.getDaily().get(0).get("minF"));
        }

        //Suntimes
        String sunRiseText = meteo.getEffemeridi().get("sole_sorge");
        remoteViews.setTextViewText(R.id.sunLow, sunRiseText);
        String sunSetText = meteo.getEffemeridi().get("sole_tramonta");
        remoteViews.setTextViewText(R.id.sunHigh, sunSetText);
        remoteViews.setTextViewText(R.id.moonLow, meteo.getEffemeridi().get("luna_leva"));
        remoteViews.setTextViewText(R.id.moonHigh, meteo.getEffemeridi().get("luna_cala"));



        // Per ora mettiamo sempre il simbolo di "Luna Nascosta" sull'app
        // TO-DO: Trovare una soluzione

        remoteViews.setImageViewResource(R.id.widget_moon_icon, R.drawable.moon_switch_icon);




        //Kilometers
        String windKilometers = meteo.getSituazione().get("wind");
        remoteViews.setTextViewText(R.id.windKilometers, windKilometers);

        //DESCRIZIONE QUALITA ARIA
        String airIndexDescr = AirQualityManager.getLabelFromAirIndex(context, StringUtils.parseIntSafely(meteo.getDaily().get(0).get("aria_iqa_index")));
        // The label is set even when the index parses to 0; in that case the whole container is
        // hidden further down.
        remoteViews.setTextViewText(R.id.qualityAirDescription, airIndexDescr);

        // An empty precipitation value is replaced by the literal "Assenti" before it is placed in
        // the information line.
        String precip = meteo.getDaily().get(0).get("precipitazioni_valore");
        if (precip.isEmpty())
            precip = "Assenti";
        else
            precip = meteo.getDaily().get(0).get("precipitazioni_valore");

        // The text reads "<umidity label> <umidita> - <rain label> - <precip> - <pression label>
        // <pressione>"; the rain label and the precipitation value are separated by a dash rather
        // than a space.
        remoteViews.setTextViewText(R.id.informationWidget,context.getResources().getString(R.string.umidity)+" "+meteo.getSituazione().get("umidita")+" - "+context.getResources().getString(R.string.rain)+" - "+precip+" - "+context.getResources().getString(R.string.pression)+" "+meteo.getSituazione().get("pressione"));

        //Forecast
        List<Map<String, String>> forecastHour = new ArrayList<Map<String, String>>();
        // Collects seven hourly entries by walking day lists in order, with slot 0 taken first as
        // the current hour.
        int j = 0, k = 0;//j =giorni k = ore
        while (forecastHour.size() < 7) {//0 adesso 6 forecast
            // When day j runs out, the walk moves to the next day and restarts at index 1, so
            // index 0 of every later day is skipped. Example: if day 0 has three entries, the
            // slots are d0[0], d0[1], d0[2], d1[1], d1[2], d1[3], d1[4].
            if (k >= meteo.getForecast().get(j).size()) {
                //resetto k e aumento j
                j++;
                k = 1;
            }

            // After a roll-over, the next day is not checked for length again. Enough days and
            // entries must exist, or get throws IndexOutOfBoundsException and the whole build
            // fails.
            forecastHour.add(meteo.getForecast().get(j).get(k));
            k++;//Aumento l'ora
        }

        // The seven slots map one-to-one onto fixed view ids. Changing the loop's count of 7
        // requires matching ids here and in the icon block below.
        remoteViews.setTextViewText(R.id.firstHourTV,forecastHour.get(0).get("ora"));
        remoteViews.setTextViewText(R.id.secondHourTV,forecastHour.get(1).get("ora"));
        remoteViews.setTextViewText(R.id.thirdHourTV,forecastHour.get(2).get("ora"));
        remoteViews.setTextViewText(R.id.fourthHourTV,forecastHour.get(3).get("ora"));
        remoteViews.setTextViewText(R.id.fifthHourTV,forecastHour.get(4).get("ora"));
        remoteViews.setTextViewText(R.id.sixthHourTV,forecastHour.get(5).get("ora"));
        remoteViews.setTextViewText(R.id.seventhHourTV,forecastHour.get(6).get("ora"));


        remoteViews.setImageViewResource(R.id.firstHourIcon, MeteoResourceUtil.getWeatherIcon(context,forecastHour.get(0).get("simbolo")));
        remoteViews.setImageViewResource(R.id.secondIcon, MeteoResourceUtil.getWeatherIcon(context,forecastHour.get(1).get("simbolo")));
        remoteViews.setImageViewResource(R.id.thirdIcon, MeteoResourceUtil.getWeatherIcon(context,forecastHour.get(2).get("simbolo")));
        remoteViews.setImageViewResource(R.id.fourthHourIcon, MeteoResourceUtil.getWeatherIcon(context,forecastHour.get(3).get("simbolo")));
        remoteViews.setImageViewResource(R.id.fifthHourIcon, MeteoResourceUtil.getWeatherIcon(context,forecastHour.get(4).get("simbolo")));
        remoteViews.setImageViewResource(R.id.sixthHourIcon, MeteoResourceUtil.getWeatherIcon(context,forecastHour.get(5).get("simbolo")));
        remoteViews.setImageViewResource(R.id.seventhHourIcon, MeteoResourceUtil.getWeatherIcon(context,forecastHour.get(6).get("simbolo")));

        // The arrow is drawn only from the first forecast slot, and only when its wind_ico is
        // non-empty; otherwise windDirectionIcon keeps whatever the layout defines. The rotation
        // is read from wind_rotation and falls back to 0 when it is missing or empty.
        // Integer.parseInt throws on a decimal such as "45.5", and that exception is not caught.
        if (forecastHour.get(0).get("wind_ico") != null && !forecastHour.get(0).get("wind_ico").equals("")) {
            // Get the wind rotation as an integer
            int rotation = (forecastHour.get(0).get("wind_rotation") != null && !forecastHour.get(0).get("wind_rotation").equals(""))
                    ? Integer.parseInt(forecastHour.get(0).get("wind_rotation"))
                    : 0;

            // Define bitmap size (e.g., 100x100)
            int size = 100;
            // Create an empty bitmap for the final image
            Bitmap finalImage = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            // Background and arrow are composed into this 100x100 bitmap first, and then the whole
            // image is rotated. With a rotation matrix, Bitmap.createBitmap sizes its result to
            // the rotated bounds, so 90° stays 100x100 while 45° gives about 141x141.
            Canvas canvas = new Canvas(finalImage);

            // Load and set up the background as a GradientDrawable (instead of a BitmapDrawable)
            GradientDrawable backgroundDrawable = (GradientDrawable) context.getDrawable(R.drawable.circular_background_colored).mutate();
            // A missing or empty wind_color uses the app's primary color.
            if (forecastHour.get(0).get("wind_color") == null || forecastHour.get(0).get("wind_color").isEmpty()) {
                backgroundDrawable.setColor(context.getColor(R.color.primary_color)); // Set to primary color if wind_color is null or empty
            } else {
                // Color.parseColor throws IllegalArgumentException on strings it does not
                // recognise, such as "blue-ish". The catch then falls back to the primary color
                // instead of failing the build.
                try {
                    backgroundDrawable.setColor(Color.parseColor(forecastHour.get(0).get("wind_color")));
                } catch (Exception e) {
                    backgroundDrawable.setColor(context.getColor(R.color.primary_color));
                }
            }
            // A drawable paints only inside its bounds, and these start empty, so without this
            // call nothing would be drawn on the canvas.
            backgroundDrawable.setBounds(0, 0, size, size); // Set the bounds for the drawable
            backgroundDrawable.draw(canvas); // Draw the background onto the canvas

            // Load the arrow bitmap from resources
            Bitmap arrowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.wind_arrow_icon);
            // Resize the arrow bitmap to fit within the canvas
            Bitmap scaledArrowBitmap = Bitmap.createScaledBitmap(arrowBitmap, size, size, true); // Adjust to fit background size

            // Draw the arrow bitmap directly over the background
            canvas.drawBitmap(scaledArrowBitmap, 0, 0, null); // Draw starting from (0,0) to fit the size

            // Create a matrix for rotation
            Matrix matrix = new Matrix();
            // Set the rotation angle around the center of the canvas
            matrix.preRotate(rotation, size / 2f, size / 2f); // Rotating around the center

            // Create a final rotated bitmap
            Bitmap rotatedBitmap = Bitmap.createBitmap(finalImage, 0, 0, size, size, matrix, true);

            // Set the final rotated bitmap to the RemoteViews
            remoteViews.setImageViewBitmap(R.id.windDirectionIcon, rotatedBitmap);
        }





        // An air-quality index that parses to 0 hides the whole block, so a missing or unparsable
        // index looks the same as no data.
        if(StringUtils.parseIntSafely(meteo.getDaily().get(0).get("aria_iqa_index"))!=0){
            remoteViews.setViewVisibility(R.id.widget_air_quality_container, View.VISIBLE);

            //setto il colore se disponibile
            String color = meteo.getDaily().get(0).get("aria_iqa_flag");
            // If the flag is not a parsable color, the exception is swallowed and day_background
            // keeps the tint from its layout.
            try {
                int colorInt = Color.parseColor(color);
                // RemoteViews calls setColorFilter(int) by name on day_background when the views
                // are applied, so that view must expose such a method.
                remoteViews.setInt(R.id.day_background, "setColorFilter", colorInt);
            } catch(Exception e) {}
        } else {
            remoteViews.setViewVisibility(R.id.widget_air_quality_container, View.GONE);
        }

        setBackground(context, remoteViews, widgetId, meteo);

        return remoteViews;
    }

    /**
     * Default path: draws the widget and then requests ephemerides, which triggers one redraw.
     */
    void createFluidWidget(Context context, AppWidgetManager appWidgetManager, int widgetId, Meteo meteo) {
        createFluidWidget(context, appWidgetManager, widgetId, meteo, true);
    }

    /**
     * Create the new large widget remote view
     */
    RemoteViews createLargeWidget(Context context, int widgetId, Meteo meteo) {
        // Builds the same header as the extra-large layout (icon, temperature, city, description,
        // max/min, sun and moon times) without forecast, wind, information line or air quality.
        // Its temperature goes to temperatureWidgetMedium.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_large_noclock);

        if(meteo == null) {
            setNoLocationMessage(context, remoteViews, widgetId);
            return remoteViews;
        } else {
            setContainerVisible(context, remoteViews, widgetId);
        }

        setButtonsIntent(context, remoteViews, widgetId, meteo);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String tempUnit = sharedPrefs.getString("temp_unit","c");

        //Weather symbol
        String simbolTemp = meteo.getSituazione().get("simbolo");

        //setting icon
        remoteViews.setImageViewResource(R.id.widget_weather_icon, MeteoResourceUtil.getWeatherIcon(context,simbolTemp));

        String temperatureTextWidget;
        String temp;
        //Temperature
        if(tempUnit.equals("c")) {
            temp = meteo.getSituazione().get("temperatura").replaceAll("\\°C", "").replaceAll("\\°", "");
            if (temp.contains(",")) {
                temp = temp.replaceAll(",", ".");
                int current = (int) Double.parseDouble(temp);
                temperatureTextWidget = current+"°";
            } else {
                int current = (int) Double.parseDouble(temp);
                temperatureTextWidget = current+"°";
            }
        }
        else{
            temp = meteo.getSituazione().get("temperaturaF").replaceAll("\\°F", "").replaceAll("\\°", "");
            if (temp.contains(",")) {
                temp = temp.replaceAll(",", ".");
                int current = (int) Double.parseDouble(temp);
                temperatureTextWidget = current+"°";
            } else {
                int current = (int) Double.parseDouble(temp);
                temperatureTextWidget = current+"°";
            }
        }

        remoteViews.setTextViewText(R.id.temperatureWidgetMedium, temperatureTextWidget);

        String cityText = meteo.getLocalita().get("nome");
        remoteViews.setTextViewText(R.id.cityWidget, cityText);
        remoteViews.setTextViewText(R.id.widget_weather_description, meteo.getDescrizione());

        //Max-Min Temperatures
        if(tempUnit.equals("c")) {
            remoteViews.setTextViewText(R.id.high, meteo.getDaily().get(0).get("max"));
            remoteViews.setTextViewText(R.id.low, meteo.getDaily().get(0).get("min"));
        }
        else{
            remoteViews.setTextViewText(R.id.high, meteo.getDaily().get(0).get("maxF"));
            remoteViews.setTextViewText(R.id.low, meteo.getDaily().get(0).get("minF"));
        }

        //Suntimes
        String sunRiseText = meteo.getEffemeridi().get("sole_sorge");
        remoteViews.setTextViewText(R.id.sunLow, sunRiseText);
        String sunSetText = meteo.getEffemeridi().get("sole_tramonta");
        remoteViews.setTextViewText(R.id.sunHigh, sunSetText);
        remoteViews.setTextViewText(R.id.moonLow, meteo.getEffemeridi().get("luna_leva"));
        remoteViews.setTextViewText(R.id.moonHigh, meteo.getEffemeridi().get("luna_cala"));

        remoteViews.setImageViewResource(R.id.widget_moon_icon, R.drawable.moon_switch_icon);

        setBackground(context, remoteViews, widgetId, meteo);


        return remoteViews;
    }

    /**
     * Create the new medium widget remote view
     */

    RemoteViews createMediumWidget(Context context, int widgetId, Meteo meteo) {
        // Shows icon, temperature, city, description and max/min. The view ids carry a "Mini"
        // suffix but belong to R.layout.widget_medium.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_medium);

        if(meteo == null) {
            setNoLocationMessage(context, remoteViews, widgetId);
            return remoteViews;
        } else {
            setContainerVisible(context, remoteViews, widgetId);
        }

        setButtonsIntent(context, remoteViews, widgetId, meteo);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String tempUnit = sharedPrefs.getString("temp_unit", "c");
        // Weather symbol
        String simbolTemp = meteo.getSituazione().get("simbolo");

        // Setting icon
        remoteViews.setImageViewResource(R.id.weatherIconWidgetMini, MeteoResourceUtil.getWeatherIcon(context, simbolTemp));
        String temperatureTextWidget;
        String temp;

        // Temperature
        if (tempUnit.equals("c")) {
            temp = meteo.getSituazione().get("temperatura").replaceAll("\\°C", "").replaceAll("\\°", "");
            if (temp.contains(",")) {
                temp = temp.replaceAll(",", ".");
                int current = (int) Double.parseDouble(temp);
                temperatureTextWidget = current + "°";
            } else {
                int current = (int) Double.parseDouble(temp);
                temperatureTextWidget = current + "°";
            }
        } else {
            temp = meteo.getSituazione().get("temperaturaF").replaceAll("\\°F", "").replaceAll("\\°", "");
            if (temp.contains(",")) {
                temp = temp.replaceAll(",", ".");
                int current = (int) Double.parseDouble(temp);
                temperatureTextWidget = current + "°";
            } else {
                int current = (int) Double.parseDouble(temp);
                temperatureTextWidget = current + "°";
            }
        }

        // The temperature is parsed exactly as in the other layouts, so a non-numeric value fails
        // this layout too.
        remoteViews.setTextViewText(R.id.temperatureWidgetMini, temperatureTextWidget);
        remoteViews.setTextViewText(R.id.cityWidgetMini, meteo.getLocalita().get("nome"));
        remoteViews.setTextViewText(R.id.typologyWidgetMini, meteo.getDescrizione());

        // Max-Min Temperature
        if (tempUnit.equals("c")) {
            remoteViews.setTextViewText(R.id.TextWeatherHi, meteo.getDaily().get(0).get("max"));
            remoteViews.setTextViewText(R.id.TextWeatherLo, meteo.getDaily().get(0).get("min"));
        } else {
            remoteViews.setTextViewText(R.id.TextWeatherHi, meteo.getDaily().get(0).get("maxF"));
            remoteViews.setTextViewText(R.id.TextWeatherLo, meteo.getDaily().get(0).get("minF"));
        }

        setBackground(context, remoteViews, widgetId, meteo);

        return remoteViews;
    }

    /**
     * Create the new micro widget remote view
     */

    RemoteViews createMicroWidget(Context context, int widgetId, Meteo meteo) {
        // The smallest layout shows only the weather icon, the parsed temperature and the city
        // name.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_micro);

        if(meteo == null) {
            setNoLocationMessage(context, remoteViews, widgetId);
            return remoteViews;
        } else {
            setContainerVisible(context, remoteViews, widgetId);
        }

        setButtonsIntent(context, remoteViews, widgetId, meteo);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String tempUnit = sharedPrefs.getString("temp_unit", "c");
        // Weather symbol
        String simbolTemp = meteo.getSituazione().get("simbolo");

        // Setting icon
        remoteViews.setImageViewResource(R.id.weatherIconWidgetMicro, MeteoResourceUtil.getWeatherIcon(context, simbolTemp));
        String temperatureTextWidget;
        String temp;

        // Temperature
        if (tempUnit.equals("c")) {
            temp = meteo.getSituazione().get("temperatura").replaceAll("\\°C", "").replaceAll("\\°", "");
            if (temp.contains(",")) {
                temp = temp.replaceAll(",", ".");
                int current = (int) Double.parseDouble(temp);
                temperatureTextWidget = current + "°";
            } else {
                int current = (int) Double.parseDouble(temp);
                temperatureTextWidget = current + "°";
            }
        } else {
            temp = meteo.getSituazione().get("temperaturaF").replaceAll("\\°F", "").replaceAll("\\°", "");
            if (temp.contains(",")) {
                temp = temp.replaceAll(",", ".");
                int current = (int) Double.parseDouble(temp);
                temperatureTextWidget = current + "°";
            } else {
                int current = (int) Double.parseDouble(temp);
                temperatureTextWidget = current + "°";
            }
        }

        remoteViews.setTextViewText(R.id.temperatureWidgetMicro, temperatureTextWidget);
        remoteViews.setTextViewText(R.id.cityWidgetMicro, meteo.getLocalita().get("nome"));

        setBackground(context, remoteViews, widgetId, meteo);

        return remoteViews;
    }

    /**
     * Create the new mini widget remote view
     */
    RemoteViews createMiniWidget(Context context, int widgetId, Meteo meteo) {
        // Used for wide, short widgets. It shows icon, temperature, city, description and max/min,
        // using the same ids as the large layout apart from temperatureTVWIdget and
        // widgetWeatherIcon.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_mini);

        if(meteo == null) {
            setNoLocationMessage(context, remoteViews, widgetId);
            return remoteViews;
        } else {
            setContainerVisible(context, remoteViews, widgetId);
        }

        setButtonsIntent(context, remoteViews, widgetId, meteo);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String tempUnit = sharedPrefs.getString("temp_unit", "c");
        // Weather symbol
        String simbolTemp = meteo.getSituazione().get("simbolo");

        // Setting icon
        remoteViews.setImageViewResource(R.id.widgetWeatherIcon, MeteoResourceUtil.getWeatherIcon(context, simbolTemp));
        String temperatureTextWidget;
        String temp;

        // Temperature
        if (tempUnit.equals("c")) {
            temp = meteo.getSituazione().get("temperatura").replaceAll("\\°C", "").replaceAll("\\°", "");
            if (temp.contains(",")) {
                temp = temp.replaceAll(",", ".");
                int current = (int) Double.parseDouble(temp);
                temperatureTextWidget = current + "°";
            } else {
                int current = (int) Double.parseDouble(temp);
                temperatureTextWidget = current + "°";
            }
        } else {
            temp = meteo.getSituazione().get("temperaturaF").replaceAll("\\°F", "").replaceAll("\\°", "");
            if (temp.contains(",")) {
                temp = temp.replaceAll(",", ".");
                int current = (int) Double.parseDouble(temp);
                temperatureTextWidget = current + "°";
            } else {
                int current = (int) Double.parseDouble(temp);
                temperatureTextWidget = current + "°";
            }
        }

        remoteViews.setTextViewText(R.id.temperatureTVWIdget, temperatureTextWidget);
        remoteViews.setTextViewText(R.id.cityWidget, meteo.getLocalita().get("nome"));
        remoteViews.setTextViewText(R.id.widget_weather_description, meteo.getDescrizione());

        // Max-Min Temperatures
        if (tempUnit.equals("c")) {
            remoteViews.setTextViewText(R.id.high, meteo.getDaily().get(0).get("max"));
            remoteViews.setTextViewText(R.id.low, meteo.getDaily().get(0).get("min"));
        } else {
            remoteViews.setTextViewText(R.id.high, meteo.getDaily().get(0).get("maxF"));
            remoteViews.setTextViewText(R.id.low, meteo.getDaily().get(0).get("minF"));
        }

        setBackground(context, remoteViews, widgetId, meteo);

        return remoteViews;
    }

    /**
     * The options bundle carries the widget's new size, so a resize requests a forced update
     * rather than reusing views built for the old bounds.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        requestForcedUpdate(context, appWidgetId);
    }

    /**
     * Sends the views to AppWidgetManager and, when the flag is set, starts an ephemerides fetch
     * whose callback draws again with the flag cleared.
     */
    private void createFluidWidget(Context context
            , AppWidgetManager appWidgetManager
            , int widgetId
            , Meteo meteo
            , boolean shouldUpdateEphemerides) {

        ArrayMap<SizeF, RemoteViews> viewMapping = getWidgetViewMapping(context, appWidgetManager, widgetId, meteo);

        // Before API S a widget accepts only one RemoteViews, so the best fit is chosen here from
        // the size options the host reports.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Pick the largest layout that fits the current widget bounds
            RemoteViews bestFit = null;
            Bundle bundle = appWidgetManager.getAppWidgetOptions(widgetId);
            // Bundle.getInt returns 0 for an absent key, so missing options read as a 0x0 widget
            // and select the micro layout.
            int minWidth = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int maxWidth = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            int minHeight = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            int maxHeight = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

            // These must match the keys built in getWidgetViewMapping. SizeF compares by value, so
            // the lookup below finds the entries built there.
            List<SizeF> sizeList = new ArrayList<>();
            sizeList.add(new SizeF(0, 0));
            sizeList.add(new SizeF(300, 0));
            sizeList.add(new SizeF(150, 150));
            sizeList.add(new SizeF(300, 150));
            sizeList.add(new SizeF(300, 330));

            // Walks from the largest key down and takes the first that fits. Example: bounds of
            // 200x200 fail (300,330) and (300,150) on width, then match (150,150) and get medium.
            // Bounds of 320x120 fail the three taller keys and match (300,0) for mini.
            for(int i = sizeList.size() - 1; i >=0; i--) {
                SizeF widgetSize = sizeList.get(i);
                // Both the minimum and the maximum reported dimension must reach the key, so the
                // chosen layout fits the widget in every orientation the host reports.
                if(minWidth >= widgetSize.getWidth()
                        && maxWidth >= widgetSize.getWidth()
                        && minHeight >= widgetSize.getHeight()
                        && maxHeight >= widgetSize.getHeight()) {

                    bestFit = viewMapping.get(widgetSize);
                    break;
                }
            }

            // Reached only when nothing matched, such as a negative dimension, because (0,0) fits
            // any non-negative bounds. The fresh micro layout is not from the mapping, so it needs
            // its own text scaling.
            if(bestFit == null) {
                bestFit = createMicroWidget(context, widgetId, meteo);
                WidgetTextScale.apply(context, bestFit);
            }

            appWidgetManager.updateAppWidget(widgetId, bestFit);
        } else {
            // From API S the host picks among the size-keyed layouts itself as the widget is
            // resized, with no redraw from this code.
            RemoteViews remoteViews = new RemoteViews(viewMapping);
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }

        // The flag stops the recursion: the callback redraws with false, so the redraw never
        // starts another fetch. Each draw therefore builds all five layouts twice at most.
        if(shouldUpdateEphemerides) {
            fetchAndApplyEphemerides(context, widgetId, meteo, () -> {
                createFluidWidget(context, appWidgetManager, widgetId, meteo, false);
            });
        }
    }
}
