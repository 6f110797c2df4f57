/*
 * Shows the day dialog in a bare FragmentActivity, with the day's date, record lowest and highest
 * temperatures and their years as arguments, and checks the texts it puts in its views.
 */
package com.calterel.android.calterel.fragment;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.calterel.android.calterel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClimaticAveragesCalendarDayDialogFragmentTest {

    @Test
    public void showsTheDaysRecordTemperaturesAndTheirYears() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ClimaticAveragesCalendarDayDialogFragment dialog = new ClimaticAveragesCalendarDayDialogFragment();
        Bundle args = new Bundle();
        args.putString("day_date", "12 marzo");
        args.putFloat("min_temp", -3.25f);
        args.putFloat("max_temp", 24f);
        args.putInt("min_temp_year", 1971);
        args.putInt("max_temp_year", 2019);
        dialog.setArguments(args);
        // showNow commits the transaction synchronously, so requireView works on the next line.
        dialog.showNow(activity.getSupportFragmentManager(), "dialog");

        View view = dialog.requireView();
        // The title is the daily_record_absolute string formatted with the day's date.
        assertEquals(activity.getString(R.string.daily_record_absolute, "12 marzo"),
                ((TextView) view.findViewById(R.id.right_down_container_title)).getText().toString());
        // Temperatures get one decimal and a degree sign: -3.25 becomes -3.3 and 24 becomes 24.0;
        // the years appear as plain integers.
        assertEquals("-3.3°", ((TextView) view.findViewById(R.id.coldest_day_temp_tv)).getText().toString());
        assertEquals("24.0°", ((TextView) view.findViewById(R.id.hottest_day_temp_tv)).getText().toString());
        assertEquals("1971", ((TextView) view.findViewById(R.id.coldest_day_date_tv)).getText().toString());
        assertEquals("2019", ((TextView) view.findViewById(R.id.hottest_day_date_tv)).getText().toString());
    }
}
