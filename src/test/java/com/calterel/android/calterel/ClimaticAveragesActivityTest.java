/*
 * Checks the climatic averages flow from the home screen to the record screen and its calendar.
 * setUp builds a data folder with one place, a week of daily and hourly forecasts starting at
 * today's midnight, and an averages file whose daily records follow a formula of the day index. It
 * then serves that folder with the widget enabled and makes the home open that place. The test
 * finds the averages row in the home list, checks its record values against the formula for today,
 * and opens the activity. There it checks the current hour, the next day and the records of day 1
 * of the current month shown by the calendar dialog.
 */
package com.calterel.android.calterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calterel.android.calterel.config.AppConfiguration;
import com.calterel.android.calterel.fragment.ClimaticAveragesCalendarDayDialogFragment;
import com.calterel.android.calterel.model.ClimaticAveragesWidgetData;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import host.ShadowRetrofitPlatform;
import standin.weather.DataFolder;
import standin.weather.WeatherServer;

/** The climatic averages of the home's place: its widget, from the averages file and the week's forecasts served for
 * the place, opens the screen of the day's records, whose calendar shows a day's records. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRetrofitPlatform.class, instrumentedPackages = "retrofit2")
public class ClimaticAveragesActivityTest {
    /**
     * A fresh folder per test holds the data and the remote config file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private WeatherServer server;

    @Before
    public void setUp() throws Exception {
        host.AppState.reset();
        // The forecasts start at today's 00:00, so today's hours and days line up with what the
        // screen looks up for the current date.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        DataFolder data = new DataFolder(tmp.newFolder("data"));
        DataFolder.Place place = data.place(1001, "Valcolle", 0, 45.1, 9.2)
                .situation(Map.of("simbolo", "1", "temperatura", "18", "temperaturaF", "64"))
                .lastUpdate("09:30").description("sereno").text("simbolo", "1", "Sereno")
                .element("effemeridi", Map.of("sole_sorge", "07:40", "sole_tramonta", "16:40", "luna_leva", "10:00",
                        "luna_cala", "20:00", "fase_lunare", "Luna crescente"))
                .add("unit", Map.of("nome", "DFP_HOME_AD_UNIT", "pos", "2", "perc", "0"));
        // Seven consecutive days from today, each dated dd/MM/yyyy with the same min and max.
        Calendar day = (Calendar) midnight.clone();
        for (int i = 0; i < 7; i++, day.add(Calendar.DAY_OF_YEAR, 1)) {
            place.day(Map.of("data", new SimpleDateFormat("dd/MM/yyyy").format(day.getTime()), "min", "4°", "max", "12°",
                    "min_full", "4.2", "max_full", "12.4", "simbolo", "1"));
        }
        place.save();
        // the week of hourly composite forecasts: 10° plus half a degree an hour of the day
        SimpleDateFormat timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Calendar hour = (Calendar) midnight.clone();
        // 168 hourly forecasts with temperature 10 + hour/2, so 15:00 on any day gives 17.5.
        for (int i = 0; i < 7 * 24; i++, hour.add(Calendar.HOUR_OF_DAY, 1)) {
            data.forecast(1001, "COMPOSITE", "hourly", Map.of("timestamp", timestamp.format(hour.getTime()),
                    "temperature", 10 + hour.get(Calendar.HOUR_OF_DAY) / 2f));
        }
        // The averages file name carries the place id 1001, so it is the file served for this
        // place.
        data.climaticAverages("valcolle___1001_stats.json", averages().toString());
        // The remote config turns the climatic averages widget on; without it the home list would
        // have no averages row.
        server = new WeatherServer(data.root).start().useAsRemoteConfig(tmp.newFile("remoteconfig.properties"),
                Map.of("climatic_average_widget_enabled", "true"));
        Application app = RuntimeEnvironment.getApplication();
        AppConfiguration.setDataPath(app);
        OnboardingActivity.setOnboardingCompleted(app);
        // Automatic location is off and the last visited place is set to 1001, so the home shows
        // this place and makes no location request.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("automatic_location", false).apply();
        app.getSharedPreferences("last_locality_visited", 0).edit().putInt("lid", 1001).apply();
    }

    @After
    public void tearDown() {
        // The system property is cleared so the remote config does not carry into later tests in
        // the same JVM.
        server.stop();
        System.clearProperty("calterel.remoteconfig");
    }

    /** A climatic averages file as the service keeps it: hours of the year (0-8783), days of the year (0-365), months,
     * the absolute records of each day (minimum -day/10°, maximum 30 + day/10°, years 1900 + day % 100) and month. */
    private static JsonObject averages() {
        // Every hourly, daily and monthly average is constant, so only the records vary with the
        // day.
        JsonObject o = new JsonObject();
        // 366 × 24 = 8784 hourly entries, enough for a leap year.
        o.add("orarie", period(366 * 24, 2, 6, 10));
        o.add("giorni", period(366, 1, 6, 11));
        o.add("mesi", period(12, 1, 6, 11));
        JsonArray days = new JsonArray(), months = new JsonArray(), year = new JsonArray();
        for (int d = 0; d < 366; d++) {
            // Day d has its own records: d = 45 gives minimum -4.5 in 1945 and maximum 34.5 in
            // 2005.
            days.add(record(-d / 10f, 30 + d / 10f, 1900 + d % 100, 2000 + d % 20));
            JsonObject y = new JsonObject();
            y.addProperty("t_min", 3);
            y.addProperty("t_max", 9);
            y.addProperty("simbolo", 1);
            y.addProperty("p_sum", 0.5);
            year.add(y);
        }
        for (int m = 0; m < 12; m++) {
            // Month m gives minimum -10-m and maximum 35+m, so m = 0 gives -10 and 35.
            months.add(record(-10 - m, 35 + m, 1985, 2003));
        }
        o.add("records_assoluti_per_giorno", days);
        o.add("records_assoluti_per_mese", months);
        JsonObject dailyMinMax = new JsonObject();
        dailyMinMax.add("records", year);
        o.add("daily_min_max_for_year", dailyMinMax);
        // The overall record is colder and hotter than any day or month above.
        o.add("min_max_storico", record(-21, 39, 1985, 2003));
        JsonObject type = new JsonObject();
        type.addProperty("records_enabled", true);
        o.add("data_type", type);
        return o;
    }

    /**
     * Three arrays of the given size, each holding one constant: t_min, t_mean and t_max.
     */
    private static JsonObject period(int size, float min, float mean, float max) {
        JsonObject p = new JsonObject();
        JsonArray tMin = new JsonArray(), tMean = new JsonArray(), tMax = new JsonArray();
        for (int i = 0; i < size; i++) {
            tMin.add(min);
            tMean.add(mean);
            tMax.add(max);
        }
        p.add("t_min", tMin);
        p.add("t_mean", tMean);
        p.add("t_max", tMax);
        return p;
    }

    private static JsonObject record(float min, float max, int minYear, int maxYear) {
        JsonObject r = new JsonObject();
        r.addProperty("t_min", min);
        r.addProperty("t_max", max);
        r.addProperty("anno_t_min", minYear);
        r.addProperty("anno_t_max", maxYear);
        return r;
    }

    @Test
    public void theHomeWidgetOpensTheDaysRecordsAndACalendarDayShowsItsRecords() throws Exception {
        // setup() runs the home to resume; the list then fills asynchronously from the server,
        // hence the wait.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView days = main.findViewById(R.id.home_days_list);
        // Waits until the list has an adapter holding the averages row.
        OldScreensFixture.await(() -> days.getAdapter() != null && position(days) >= 0);
        // The row view is built straight from the adapter, so the test does not depend on the row
        // being on screen.
        View widget = days.getAdapter().getView(position(days), null, days);
        TextView recordTitle = widget.findViewById(R.id.right_down_container_title);
        OldScreensFixture.await(() -> recordTitle.getText().length() > 0);
        // DAY_OF_YEAR starts at 1 and the records array at 0: on 1 February (day 32) the index is
        // 31, so the hottest shows round(33.1) = "33°" and the coldest year is 1931.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - 1;
        assertEquals(Math.round(30 + today / 10f) + "°", ((TextView) widget.findViewById(R.id.hottest_day_temp_tv)).getText().toString());
        assertEquals(String.valueOf(1900 + today % 100), ((TextView) widget.findViewById(R.id.coldest_day_date_tv)).getText().toString());

        widget.findViewById(R.id.right_down_container).performClick();
        // The click starts ClimaticAveragesActivity, and that intent is used to build the screen.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ClimaticAveragesActivity.class.getName(), intent.getComponent().getClassName());
        ClimaticAveragesActivity screen = Robolectric.buildActivity(ClimaticAveragesActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Valcolle", ((TextView) screen.findViewById(R.id.locationTitleTv)).getText().toString());
        // the current hour: its forecast against the averages of that hour
        int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // At 15:00 the current hour shows "17.5°", from the hourly forecasts written in setUp.
        assertEquals(String.format(java.util.Locale.US, "%.1f°", 10 + hourOfDay / 2f),
                ((TextView) screen.findViewById(R.id.selected_hour_degrees_Tv)).getText().toString());
        // the next day of the week: its own hours
        screen.findViewById(R.id.next_button).performClick();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(new SimpleDateFormat("dd/MM").format(tomorrow.getTime()),
                ((TextView) screen.findViewById(R.id.forecasts_legend_text)).getText().toString());
        // One child per month of the year.
        ViewGroup months = screen.findViewById(R.id.months_layout);
        assertEquals(12, months.getChildCount());

        // the month of today is open on its calendar of records: day 1 shows that day's records
        ViewGroup month = months.getChildAt(Calendar.getInstance().get(Calendar.MONTH)).findViewById(R.id.month_grid);
        // The first cell of the first row of the month grid must be day 1.
        View firstDay = ((ViewGroup) ((ViewGroup) month.findViewById(R.id.monthGrid)).getChildAt(0)).getChildAt(0);
        assertEquals("1", ((TextView) firstDay.findViewById(R.id.day_index)).getText().toString());
        firstDay.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The day dialog is a child fragment of the screen's content fragment, tagged "dialog".
        Fragment fragment = screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view);
        ClimaticAveragesCalendarDayDialogFragment dialog = (ClimaticAveragesCalendarDayDialogFragment)
                fragment.getChildFragmentManager().findFragmentByTag("dialog");
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Zero-based index of day 1: 1 March in a non-leap year is day 60, index 59, so the
        // coldest year is 1959, the hottest year 2019 and the hottest temperature starts with
        // "35.9".
        int day = first.get(Calendar.DAY_OF_YEAR) - 1;
        assertEquals(String.valueOf(1900 + day % 100), ((TextView) dialog.requireView().findViewById(R.id.coldest_day_date_tv)).getText().toString());
        assertEquals(String.valueOf(2000 + day % 20), ((TextView) dialog.requireView().findViewById(R.id.hottest_day_date_tv)).getText().toString());
        assertTrue(((TextView) dialog.requireView().findViewById(R.id.hottest_day_temp_tv)).getText().toString()
                .startsWith(String.format(java.util.Locale.US, "%.1f", 30 + day / 10f)));
    }

    /**
     * Returns the index of the first averages item, or -1 while the list has none, which keeps the
     * wait going.
     */
    private static int position(ListView days) {
        for (int i = 0; i < days.getAdapter().getCount(); i++) {
            if (days.getAdapter().getItem(i) instanceof ClimaticAveragesWidgetData) return i;
        }
        return -1;
    }
}
