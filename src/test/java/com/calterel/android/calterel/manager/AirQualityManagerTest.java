/*
 * Tests AirQualityManager's labels for index values and the air quality data it builds for the
 * widget from a Meteo. The air helper makes the maps the manager reads, and it leaves a key out
 * entirely when passed null. This lets the tests tell a missing value from an empty one. The
 * widget test fills the real-time, hourly and daily parts so each widget field has one clear
 * source.
 */
package com.calterel.android.calterel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.calterel.android.calterel.model.AirQuality;
import com.calterel.android.calterel.model.Meteo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AirQualityManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Null means the key is left out of the map; an empty string is stored as it is.
     */
    private static HashMap<String, String> air(String index, String color) {
        HashMap<String, String> map = new HashMap<>();
        if (index != null) map.put("aria_iqa_index", index);
        if (color != null) map.put("aria_iqa_flag", color);
        return map;
    }

    @Test
    public void labelsFollowTheBandsOfTheEuropeanIndex() {
        // 0 gives no label, so 1 is the lowest index with one.
        assertNull(AirQualityManager.getLabelFromAirIndex(context, 0));
        assertEquals("Buona", AirQualityManager.getLabelFromAirIndex(context, 1));
        assertEquals("Buona", AirQualityManager.getLabelFromAirIndex(context, 20));
        // The band edges: 20 is still "Buona" and 21 is "Discreta"; 100 is "Molto scarsa" and 101
        // is "Estremamente scarsa".
        assertEquals("Discreta", AirQualityManager.getLabelFromAirIndex(context, 21));
        assertEquals("Molto scarsa", AirQualityManager.getLabelFromAirIndex(context, 100));
        assertEquals("Estremamente scarsa", AirQualityManager.getLabelFromAirIndex(context, 101));
    }

    @Test
    public void widgetTakesNowFromTheFirstHourWhenRealTimeHasNoIndexAndTheNextThreeDays() {
        Meteo meteo = new Meteo();
        // Real time without the index keys, so the current value must come from elsewhere.
        meteo.setMergedRealTime(air(null, null));
        ArrayList<List<Map<String, String>>> hours = new ArrayList<>();
        // The first hour of the first forecast day has index 35, which becomes the current value.
        hours.add(new ArrayList<>(List.of(air("35", "#50F0E6"))));
        meteo.setForecast(hours);
        HashMap<String, String> today = air("30", "#50F0E6");
        today.put("pollini", "Bassa");
        // Daily entry 0 is today and only gives the pollen; days 1 to 3 are entries 1 to 3, and
        // entry 2 has empty strings.
        meteo.setDaily(new ArrayList<>(List.of(today, air("55", "#F0E641"), air("", ""), air("85", "#960032"))));

        AirQuality airQuality = AirQualityManager.getAirQualityWidgetInfo(context, meteo);

        // 35 falls in the band from 21, so its label is "Discreta" and not today's 30.
        assertEquals(35, airQuality.getRealTimeIndex());
        assertEquals("Discreta", airQuality.getRealTimeIndexLabel());
        assertEquals("#50F0E6", airQuality.getRealTimeValueColor());
        assertEquals(55, airQuality.getDay1Index());
        assertEquals("#F0E641", airQuality.getDay1ValueColor());
        // Day 2's empty strings give index 0 and no color.
        assertEquals(0, airQuality.getDay2Index());
        assertNull(airQuality.getDay2ValueColor());
        assertEquals(85, airQuality.getDay3Index());
        assertEquals("Bassa", airQuality.getPollenValue());
    }

    @Test
    public void noWidgetWithoutAnyAirQuality() {
        Meteo meteo = new Meteo();
        // An index of "0" and a missing one are the only data, so there is no widget at all.
        meteo.setDaily(new ArrayList<>(List.of(air("0", "#50F0E6"), air(null, null))));
        assertNull(AirQualityManager.getAirQualityWidgetInfo(context, meteo));
        assertNull(AirQualityManager.getAirQualityWidgetInfo(context, null));
    }
}
