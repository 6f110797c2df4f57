/*
 * Turns a Meteo's marine data into the labels and drawable ids a marine widget shows: the current
 * sea state and a summary for each of the next three days. buildFromMeteoInfo reads marine list 0
 * as the real-time entry and lists 1 to 3 as days, averages each day's wave heights in metres and
 * maps the average to a description string and a wave icon through two separate threshold ladders.
 * Any failure while building yields null instead of a partly filled object; the getters only
 * expose the results.
 */
package com.calterel.android.calterel.model;

import android.content.Context;

import com.calterel.android.calterel.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MarineWidgetForecast implements Serializable {

    private Meteo meteoInfo;

    private String realTimeHourLabel = null;

    private String realTimeValueLabel = null;

    /**
     * Drawable resource ids, despite the name; -1 means never set, while 0 is what getIdentifier
     * returns when no drawable matches.
     */
    private int realTimeValueIconName = -1;

    /**
     * Day fields keep null and -1 when that day's list is null.
     */
    private String day1ValueLabel = null;

    private int day1ValueIconName = -1;

    private String day2ValueLabel = null;

    private int day2ValueIconName = -1;

    private String day3ValueLabel = null;

    private int day3ValueIconName = -1;

    public static MarineWidgetForecast buildFromMeteoInfo(Context context, Meteo meteo) {

        // No marine data means no widget content: null, as also returned on any error below.
        if (meteo.getMarine() == null || meteo.getMarine().size() == 0) {
            return null;
        }

        MarineWidgetForecast marineWidgetInfo = new MarineWidgetForecast();
        marineWidgetInfo.meteoInfo = meteo;

        try {
            List<Map<String, String>> marineRealTime = meteo.getMarine().get(0);
            Map<String, String> marineRealTimeData = marineRealTime.get(0);

            marineWidgetInfo.realTimeHourLabel = marineRealTimeData.get("ora");
            marineWidgetInfo.realTimeValueLabel = marineRealTimeData.get("descrizione");
            // The icon name is the "sea_ico" value with "mareDet" removed and "wave" put in front,
            // looked up as a drawable in this app's package.
            String iconName = marineRealTimeData.get("sea_ico").replaceAll("mareDet", "");
            marineWidgetInfo.realTimeValueIconName = context.getResources().getIdentifier("wave" + iconName, "drawable", context.getPackageName());

            // Lists 1 to 3 must exist: a shorter marine list throws IndexOutOfBoundsException
            // here, which the catch turns into null; the null check only covers a null element.
            List<Map<String, String>> marineDay1 = meteo.getMarine().get(1);
            if (marineDay1 != null) {
                float avarage = computeAvarageWaveHeight(marineDay1);
                marineWidgetInfo.day1ValueLabel = getWaveDescription(context, avarage);
                marineWidgetInfo.day1ValueIconName = getWaveIcon(context, avarage);
            }

            List<Map<String, String>> marineDay2 = meteo.getMarine().get(2);
            if (marineDay2 != null) {
                float avarage = computeAvarageWaveHeight(marineDay2);
                marineWidgetInfo.day2ValueLabel = getWaveDescription(context, avarage);
                marineWidgetInfo.day2ValueIconName = getWaveIcon(context, avarage);
            }

            List<Map<String, String>> marineDay3 = meteo.getMarine().get(3);
            if (marineDay3 != null) {
                float avarage = computeAvarageWaveHeight(marineDay3);
                marineWidgetInfo.day3ValueLabel = getWaveDescription(context, avarage);
                marineWidgetInfo.day3ValueIconName = getWaveIcon(context, avarage);
            }

            return marineWidgetInfo;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * With more than 6 readings only indices 3, 4 and 5 are averaged; otherwise all are. Each
     * "altezza_onda" value has " cm" removed and is divided by 100, so "40 cm", "60 cm", "80 cm"
     * average to 0.6 m. An empty list gives 0/0, i.e. NaN, which fails every threshold test below.
     */
    private static float computeAvarageWaveHeight(List<Map<String, String>> list) {
        List<Map<String, String>> itemsOfInterest = null;

        if (list.size() > 6) {
            itemsOfInterest = new ArrayList<>(list.subList(3, 6));
        } else {
            itemsOfInterest = new ArrayList<>(list);
        }

        float acc = 0;

        for (Map<String, String> item : itemsOfInterest) {
            acc += (Float.parseFloat(item.get("altezza_onda").replace(" cm", "")) / 100);
        }

        return acc / itemsOfInterest.size();
    }

    /**
     * Ten bands by upper bound in metres: 0.03, 0.1, 0.5, 1.25, 2.5, 4, 6, 9, 14 and above; 0.6 m
     * lands in description 3. NaN falls through to description 9.
     */
    private static String getWaveDescription(Context context, float avarageWaveHeight) {
        if (avarageWaveHeight < 0.03) {
            return context.getResources().getString(R.string.wave_sea_description_0);
        }

        if (avarageWaveHeight < 0.1) {
            return context.getResources().getString(R.string.wave_sea_description_1);
        }

        if (avarageWaveHeight < 0.5) {
            return context.getResources().getString(R.string.wave_sea_description_2);
        }

        if (avarageWaveHeight < 1.25) {
            return context.getResources().getString(R.string.wave_sea_description_3);
        }

        if (avarageWaveHeight < 2.5) {
            return context.getResources().getString(R.string.wave_sea_description_4);
        }

        if (avarageWaveHeight < 4) {
            return context.getResources().getString(R.string.wave_sea_description_5);
        }

        if (avarageWaveHeight < 6) {
            return context.getResources().getString(R.string.wave_sea_description_6);
        }

        if (avarageWaveHeight < 9) {
            return context.getResources().getString(R.string.wave_sea_description_7);
        }

        if (avarageWaveHeight < 14) {
            return context.getResources().getString(R.string.wave_sea_description_8);
        }

        return context.getResources().getString(R.string.wave_sea_description_9);
    }

    /**
     * Coarser ladder than the descriptions: below 0.1 m is icon 0, and everything from 6 m up (or
     * NaN) is icon 6, so 0.6 m gives drawable "wave2".
     */
    private static int getWaveIcon(Context context, float avarageWaveHeight) {
        int icon = 0;

        if (avarageWaveHeight < 0.1) {
            icon = 0;
        } else if (avarageWaveHeight < 0.5) {
            icon = 1;
        } else if (avarageWaveHeight < 1.25) {
            icon = 2;
        } else if (avarageWaveHeight < 2.5) {
            icon = 3;
        } else if (avarageWaveHeight < 4) {
            icon = 4;
        } else if (avarageWaveHeight < 6) {
            icon = 5;
        } else {
            icon = 6;
        }

        return context.getResources().getIdentifier("wave" + icon, "drawable", context.getPackageName());
    }

    public int getDay1ValueIconName() {
        return day1ValueIconName;
    }

    public String getDay1ValueLabel() {
        return day1ValueLabel;
    }

    public int getDay2ValueIconName() {
        return day2ValueIconName;
    }

    public String getDay2ValueLabel() {
        return day2ValueLabel;
    }

    public int getDay3ValueIconName() {
        return day3ValueIconName;
    }

    public String getDay3ValueLabel() {
        return day3ValueLabel;
    }

    public Meteo getMeteoInfo() {
        return meteoInfo;
    }

    public String getRealTimeHourLabel() {
        return realTimeHourLabel;
    }

    public int getRealTimeValueIconName() {
        return realTimeValueIconName;
    }

    public String getRealTimeValueLabel() {
        return realTimeValueLabel;
    }
}
