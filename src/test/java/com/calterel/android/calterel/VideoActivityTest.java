/*
 * Checks VideoActivity's day list when it is started with show "0". The list holds four entries,
 * and the row at position 1 shows tomorrow's date. Clicking that row starts VideoPlayer with day
 * 1.
 */
package com.calterel.android.calterel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.format.DateFormat;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    @Test
    public void listsFourDaysFromTodayAndADayOpensItsVideoWithoutAnAd() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra("show", "0");
        VideoActivity a = Robolectric.buildActivity(VideoActivity.class, start).setup().get();
        ListView list = (ListView) a.findViewById(R.id.VideoList);
        // The count is checked right after setup with no waiting, so the list is expected to be
        // filled during setup itself.
        assertEquals(4, list.getAdapter().getCount());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        TextView row = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.data);
        // The expected text is built from the device locale with the same upperFirst helper, so
        // the check holds in any locale. Position 1 is today plus one day.
        assertEquals(VideoActivity.upperFirst(DateFormat.format("EEEE d MMMM", tomorrow.getTime()).toString()), row.getText().toString());

        list.performItemClick(null, 1, 0);
        Intent player = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), player.getComponent().getClassName());
        // The clicked position 1 arrives as day 1.
        assertEquals(1, player.getIntExtra("day", -1));
    }
}
