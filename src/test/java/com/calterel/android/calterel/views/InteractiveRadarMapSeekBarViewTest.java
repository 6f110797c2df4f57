/*
 * Lays out a 260 px seek bar with 20 px of side padding, which leaves a 220 px track. It checks
 * that getThumbXPosition places a frame at the left padding plus that frame's share of the track.
 */
package com.calterel.android.calterel.views;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InteractiveRadarMapSeekBarViewTest {

    @Test
    public void thumbPositionOfAFrameFollowsItsShareOfTheTrack() {
        InteractiveRadarMapSeekBarView seekBar = new InteractiveRadarMapSeekBarView(RuntimeEnvironment.getApplication());
        seekBar.setPadding(20, seekBar.getPaddingTop(), 20, 0);
        seekBar.setMax(12);
        seekBar.measure(View.MeasureSpec.makeMeasureSpec(260, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        // The thumb position depends on the laid-out width, so the test measures and lays out the
        // bar before asking.
        seekBar.layout(0, 0, 260, 60);

        // 220 px of track over 12 steps: frame 3 sits a quarter along it, after the left padding.
        assertEquals(75f, seekBar.getThumbXPosition(3), 0.01f);
        // The last frame sits at the far end of the track: 20 + 220 = 240.
        assertEquals(240f, seekBar.getThumbXPosition(12), 0.01f);
        seekBar.setMax(0);
        // With max 0, frame 0 gives the left padding, 20.
        assertEquals(20f, seekBar.getThumbXPosition(0), 0.01f);
    }
}
