/*
 * Turns the air quality values stored as strings in a Meteo forecast into labels and an AirQuality
 * summary. getAirQualityWidgetInfo picks the maps for now, days 1 to 3 and today's pollen. It lets
 * hasIndex, index and color decide which maps hold usable data, and fills only those fields.
 * getLabelFromAirIndex maps an index onto the band tables.
 */
package com.calterel.android.calterel.manager;

import android.content.Context;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.model.AirQuality;
import com.calterel.android.calterel.model.Meteo;

import java.util.List;
import java.util.Map;

/**
 * Air quality of a forecast: the label of an index and the summary of the home widget. The index is the European
 * air quality index (Copernicus), from 0 up, in bands of 20: good, fair, moderate, poor, very poor, and extremely
 * poor above 100. The forecast holds it as "aria_iqa_index" with its colour "aria_iqa_flag" in the real-time, hourly
 * and daily maps.
 */
public class AirQualityManager {

    private static final String INDEX_KEY = "aria_iqa_index";
    private static final String COLOR_KEY = "aria_iqa_flag";
    /** Today's pollen level, in the wording of the widget_air_pollen_value_* strings. */
    private static final String POLLEN_KEY = "pollini";

    /** Upper bounds (included) of the bands; above the last is extremely poor. */
    private static final int[] BAND_LIMITS = {20, 40, 60, 80, 100};
    /**
     * This has one more entry than BAND_LIMITS. Entry i labels band i, and the last entry covers
     * every index above 100.
     */
    private static final int[] BAND_LABELS = {
            R.string.air_quality_index_good,
            R.string.air_quality_index_fair,
            R.string.air_quality_index_moderate,
            R.string.air_quality_index_poor,
            R.string.air_quality_index_very_poor,
            R.string.air_quality_index_extremely_poor,
    };

    private AirQualityManager() {}

    /** The label of an index; null for an index of 0 or less (no data). */
    public static String getLabelFromAirIndex(Context context, int index) {
        // A null context also yields null rather than throwing.
        if (context == null || index <= 0) return null;

        // The loop advances while the index exceeds the band's upper bound. Example: 45 passes 20
        // and 40 and stops at 60, giving band 2 (moderate). Exactly 20 stays in band 0 (good). 150
        // passes all five limits and reaches band 5 (extremely poor).
        int band = 0;
        while (band < BAND_LIMITS.length && index > BAND_LIMITS[band]) {
            band++;
        }
        return context.getString(BAND_LABELS[band]);
    }

    /**
     * The home widget's summary: now (the real-time map, or the first hour of the forecast when that has no index),
     * and the next three days (daily entries 1 to 3). Null when the forecast has no air quality at all.
     */
    public static AirQuality getAirQualityWidgetInfo(Context context, Meteo meteo) {
        if (meteo == null) return null;

        AirQuality airQuality = new AirQuality();

        Map<String, String> now = meteo.getMergedRealTime();
        // When the real-time map lacks an index or colour, it is dropped before the fallback is
        // tried.
        if (!hasIndex(now)) {
            now = null;
            // Each level of the forecast list is checked for null or emptiness before get(0), so a
            // missing first day or first hour leaves now null.
            if (meteo.getForecast() != null && !meteo.getForecast().isEmpty()
                    && meteo.getForecast().get(0) != null && !meteo.getForecast().get(0).isEmpty()) {
                // The forecast is a list of days, each a list of hourly maps. This takes the first
                // hour of the first day.
                now = meteo.getForecast().get(0).get(0);
            }
        }
        if (hasIndex(now)) {
            airQuality.setRealTimeIndex(index(now));
            airQuality.setRealTimeValueColor(color(now));
            // The label is built from the same parsed index that is stored.
            airQuality.setRealTimeIndexLabel(getLabelFromAirIndex(context, index(now)));
        }

        List<Map<String, String>> daily = meteo.getDaily();
        // Daily entry 0 is today and is used only for pollen. Entries 1 to 3 are the next three
        // days, and any of them may be missing.
        Map<String, String> day1 = dailyEntry(daily, 1), day2 = dailyEntry(daily, 2), day3 = dailyEntry(daily, 3);
        if (hasIndex(day1)) {
            airQuality.setDay1Index(index(day1));
            airQuality.setDay1ValueColor(color(day1));
        }
        if (hasIndex(day2)) {
            airQuality.setDay2Index(index(day2));
            airQuality.setDay2ValueColor(color(day2));
        }
        if (hasIndex(day3)) {
            airQuality.setDay3Index(index(day3));
            airQuality.setDay3ValueColor(color(day3));
        }

        Map<String, String> today = dailyEntry(daily, 0);
        // A pollen value that is blank after trimming is not stored.
        if (today != null && today.get(POLLEN_KEY) != null && !today.get(POLLEN_KEY).trim().isEmpty()) {
            airQuality.setPollenValue(today.get(POLLEN_KEY).trim());
        }

        // Only the four indices decide whether the result is kept, so pollen alone never produces
        // a summary.
        if (airQuality.getRealTimeIndex() <= 0 && airQuality.getDay1Index() <= 0
                && airQuality.getDay2Index() <= 0 && airQuality.getDay3Index() <= 0) {
            return null;
        }
        return airQuality;
    }

    private static Map<String, String> dailyEntry(List<Map<String, String>> daily, int index) {
        // Called only with 0 to 3. An index at or beyond the list size, or a null list, gives
        // null.
        return daily != null && index < daily.size() ? daily.get(index) : null;
    }

    /** A map holds air quality when it has a positive index and a colour. */
    private static boolean hasIndex(Map<String, String> map) {
        // The index must be positive and the colour non-blank; a map with only one of the two
        // counts as having no data.
        return map != null && index(map) > 0 && color(map) != null;
    }

    private static int index(Map<String, String> map) {
        try {
            // Any failure (missing key, so null.trim(), or a non-number) is caught and read as 0,
            // which hasIndex treats as no data. Example: " 35 " gives 35, while an absent key
            // gives 0.
            return Integer.parseInt(map.get(INDEX_KEY).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static String color(Map<String, String> map) {
        String color = map.get(COLOR_KEY);
        // The colour is returned trimmed, and blank counts as absent.
        return color == null || color.trim().isEmpty() ? null : color.trim();
    }
}
