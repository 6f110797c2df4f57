/*
 * Checks the fill ratio of AveragesComparisonBar: the difference from the average, in Celsius, as
 * a share of a half track. Fahrenheit is converted first, and the result is held between -1 and 1.
 */
package com.calterel.android.calterel.views;

import static org.junit.Assert.assertEquals;

import com.calterel.android.calterel.model.climatic_averages.ClimaticAverages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AveragesComparisonBarTest {

    @Test
    public void fillFollowsTheDifferenceInTheUnitAndStopsAtTheTrackEnds() {
        AveragesComparisonBar bar = new AveragesComparisonBar(RuntimeEnvironment.getApplication());

        bar.setData(2.5f, AveragesComparisonBar.Type.MAXIMUMS, ClimaticAverages.TemperatureUnit.CELSIUS);
        // 2.5 °C gives 0.25, so a full half track stands for 10 °C.
        assertEquals(0.25f, bar.getFillRatio(), 1e-6);
        // 9 °F is 5 °C: the same half of the half track.
        bar.setData(9f, AveragesComparisonBar.Type.MINIMUMS, ClimaticAverages.TemperatureUnit.FAHRENHEIT);
        assertEquals(0.5f, bar.getFillRatio(), 1e-6);
        bar.setData(-14f, AveragesComparisonBar.Type.MINIMUMS, ClimaticAverages.TemperatureUnit.CELSIUS);
        // -14 °C would be -1.4 of the half track, and it is held at -1, the track's end.
        assertEquals(-1f, bar.getFillRatio(), 1e-6);
    }
}
