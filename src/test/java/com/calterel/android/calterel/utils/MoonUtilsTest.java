/*
 * Builds four days of ephemerides from JSON with Gson and marks their full moons with setFullMoon.
 * It checks getDayToNextFullMoon: from 12 March the full moon on the 14th is 2 days away, the full
 * moon day itself gives 0, and a day after the list's last full moon gives -1.
 */
package com.calterel.android.calterel.utils;

import static org.junit.Assert.assertEquals;

import com.calterel.android.calterel.model.ephemerides.Ephemerides;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoonUtilsTest {

    /**
     * Gson fills only day and phase, the two fields the moon counts read here.
     */
    private static Ephemerides day(String date, String phase) {
        return new Gson().fromJson("{\"day\":\"" + date + "\",\"phase\":\"" + phase + "\"}", Ephemerides.class);
    }

    @Test
    public void daysToTheNextFullMoonOfTheList() {
        List<Ephemerides> days = new ArrayList<>();
        days.add(day("2025-03-12", "WAXING_GIBBOUS"));
        days.add(day("2025-03-13", "WAXING_GIBBOUS"));
        days.add(day("2025-03-14", "FULL_MOON"));
        days.add(day("2025-03-15", "WANING_GIBBOUS"));
        // setFullMoon runs on the whole list before any count is asked for.
        MoonUtils.setFullMoon(days);

        assertEquals(2, MoonUtils.getDayToNextFullMoon(days.get(0)));
        assertEquals(0, MoonUtils.getDayToNextFullMoon(days.get(2)));
        assertEquals("no full moon after the last one of the list", -1, MoonUtils.getDayToNextFullMoon(days.get(3)));
    }
}
