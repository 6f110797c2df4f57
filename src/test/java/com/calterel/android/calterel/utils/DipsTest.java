/*
 * Checks Dips under Robolectric device qualifiers. It converts dips to pixels at the hdpi density
 * of 1.5, and it checks the small-screen rules at 320dp width. It checks the widget width rule: a
 * 411dp screen keeps MATCH_PARENT, while a 900dp mdpi screen caps widgets at 600 px. It also
 * checks the power-of-two sample size for bitmap decoding.
 */
package com.calterel.android.calterel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DipsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    @Config(qualifiers = "hdpi")
    public void convertsDipsToPixelsAtTheScreenDensity() {
        // 10 dp at 1.5 gives 15 px, both as an int and as a float.
        assertEquals(15, Dips.asIntPixels(10, context));
        assertEquals(15f, Dips.dipsToFloatPixels(10f, context), 0.001f);
        // Half a dip is 0.75 px at 1.5x: the int form rounds to the nearest pixel.
        assertEquals(1, Dips.asIntPixels(0.5f, context));
        // 0.3 dp is 0.45 px, which rounds down to 0.
        assertEquals(0, Dips.dipsToIntPixels(0.3f, context));
    }

    @Test
    @Config(qualifiers = "w320dp-h600dp")
    public void narrowScreenIsSmallForWidgets() {
        assertTrue(Dips.isScreenSmallForWidgets(context, false));
        assertTrue(Dips.isScreenSmallOrZoomed(context));
    }

    @Test
    @Config(qualifiers = "w411dp-h800dp")
    public void usualPhoneHasRoomForThreeDaysAndNoCap() {
        // At 411dp wide, the check with true as its second argument reports room.
        assertFalse(Dips.isScreenSmallForWidgets(context, true));

        View widget = new View(context);
        widget.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
        Dips.setMaxWidgetWidth(context, widget);
        // The width stays MATCH_PARENT, so no cap is set below 600dp of width.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, widget.getLayoutParams().width);
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp-mdpi")
    public void wideScreenCapsWidgetsAt600dp() {
        View widget = new View(context);
        widget.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
        Dips.setMaxWidgetWidth(context, widget);
        // At mdpi one dp is one pixel, so the 600dp cap sets a width of exactly 600.
        assertEquals(600, widget.getLayoutParams().width);
    }

    @Test
    public void sampleSizeKeepsTheBitmapAtLeastAsLargeAsAsked() {
        // Equal sizes need no reduction (1). For 100 asked at 40, halving once gives 50, which is
        // still at least 40, while 25 is too small, so 2. For 400x200 asked at 100x50, halving
        // twice gives exactly 100x50, so 4.
        assertEquals(1, Dips.calculateInSampleSize(40, 40, 40, 40));
        assertEquals(2, Dips.calculateInSampleSize(100, 100, 40, 40));
        assertEquals(4, Dips.calculateInSampleSize(400, 200, 100, 50));
    }
}
