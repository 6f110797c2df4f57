/*
 * Exercises WidgetUpdateSettings' per-widget store. The frequency, last refresh time and data time
 * are all kept by widget id, and the two tests use different ids, 7 and 8.
 */
package com.calterel.android.calterel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The per-widget update frequency and when an update falls due.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetUpdateSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private static final long MINUTE = 60_000L;

    @Test
    public void onlyTheOfferedFrequenciesAreKept() {
        // With nothing stored, the frequency reads as 60 minutes.
        assertEquals(60, WidgetUpdateSettings.getFrequencyMinutes(context, 7));
        WidgetUpdateSettings.setFrequencyMinutes(context, 7, 180);
        assertEquals(180, WidgetUpdateSettings.getFrequencyMinutes(context, 7));
        // 45 is not an offered value, so the stored 180 is not kept either and the reading falls
        // back to 60.
        WidgetUpdateSettings.setFrequencyMinutes(context, 7, 45);
        assertEquals(60, WidgetUpdateSettings.getFrequencyMinutes(context, 7));
    }

    @Test
    public void updateIsDueOnceTheIntervalLessFiveMinutesHasPassed() {
        // A widget with no recorded refresh is due at once.
        assertTrue("never refreshed", WidgetUpdateSettings.isUpdateDue(context, 8));

        WidgetUpdateSettings.setFrequencyMinutes(context, 8, 30);
        // With a 30-minute frequency the update falls due after 30 − 5 = 25 minutes, so a refresh
        // 24 minutes ago is not yet due.
        WidgetUpdateSettings.setLastRefresh(context, 8, System.currentTimeMillis() - 24 * MINUTE);
        assertFalse(WidgetUpdateSettings.isUpdateDue(context, 8));
        // At 26 minutes the 25-minute threshold has passed.
        WidgetUpdateSettings.setLastRefresh(context, 8, System.currentTimeMillis() - 26 * MINUTE);
        assertTrue(WidgetUpdateSettings.isUpdateDue(context, 8));

        // A last refresh 10 minutes in the future counts as due rather than making the widget
        // wait.
        WidgetUpdateSettings.setLastRefresh(context, 8, System.currentTimeMillis() + 10 * MINUTE);
        assertTrue("clock moved back", WidgetUpdateSettings.isUpdateDue(context, 8));

        // The data time is stored without its surrounding spaces.
        WidgetUpdateSettings.setDataTime(context, 8, " 14/12/2026 10:00 ");
        assertEquals("14/12/2026 10:00", WidgetUpdateSettings.getDataTime(context, 8));
        // clear removes the widget's data time and its last refresh, so the widget reads as never
        // refreshed and an update is due again.
        WidgetUpdateSettings.clear(context, 8);
        assertNull(WidgetUpdateSettings.getDataTime(context, 8));
        assertTrue(WidgetUpdateSettings.isUpdateDue(context, 8));
    }
}
