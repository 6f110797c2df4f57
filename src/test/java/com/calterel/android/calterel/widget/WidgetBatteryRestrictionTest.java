/*
 * Checks WidgetBatteryRestriction against Robolectric's shadow PowerManager and ActivityManager.
 * It toggles the battery-optimisation exemption and then the background restriction in one
 * sequence, so each assertion sees the state left by the steps before it. It then checks the
 * settings intent the widgets offer.
 */
package com.calterel.android.calterel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The widgets flag a battery restriction when the app is battery-optimised or its background work is restricted.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetBatteryRestrictionTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void restrictedByBatteryOptimisationOrBackgroundRestriction() {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        ActivityManager activities = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Without the battery-optimisation exemption the app already counts as restricted, before
        // any background restriction is set.
        shadowOf(power).setIgnoringBatteryOptimizations(context.getPackageName(), false);
        assertTrue(WidgetBatteryRestriction.isRestricted(context));

        shadowOf(power).setIgnoringBatteryOptimizations(context.getPackageName(), true);
        assertFalse(WidgetBatteryRestriction.isRestricted(context));

        // The exemption is still on from the step above, so this true result comes from the
        // background restriction alone.
        shadowOf(activities).setBackgroundRestricted(true);
        assertTrue(WidgetBatteryRestriction.isRestricted(context));

        // The intent opens the app details settings screen, and its data is the package: URI of
        // the context's own package name.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, WidgetBatteryRestriction.createAppSettingsIntent(context).getAction());
        assertEquals("package:" + context.getPackageName(),
                WidgetBatteryRestriction.createAppSettingsIntent(context).getData().toString());
    }
}
