package com.calterel.android.calterel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MapCrashGuardTest {

    @Test
    public void mapsOpenOnTerrainOn64BitDevices() {
        ShadowBuild.setSupported64BitAbis(new String[]{"arm64-v8a"});
        assertFalse(MapCrashGuard.shouldUseNormalMapTypeByDefault());
        assertEquals(2, MapCrashGuard.defaultMapTypeIndex());
    }

    @Test
    public void mapsOpenOnNormalOn32BitOnlyDevices() {
        ShadowBuild.setSupported64BitAbis(new String[0]);
        assertTrue(MapCrashGuard.shouldUseNormalMapTypeByDefault());
        assertEquals(0, MapCrashGuard.defaultMapTypeIndex());
    }
}
