package com.calterel.android.calterel.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.OnboardingActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.config.AppConfiguration;
import com.calterel.android.calterel.manager.FragmentsManager;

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
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import host.ShadowRetrofitPlatform;
import standin.weather.DataFolder;
import standin.weather.WeatherServer;

/** The compare forecasts button of the home of a European place: the place's three-hourly forecast against the other
 * models' forecasts served for the place, day by day. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRetrofitPlatform.class, instrumentedPackages = "retrofit2")
public class CompareForecastsFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private WeatherServer server;

    @Before
    public void setUp() throws Exception {
        host.AppState.reset();
        DataFolder data = new DataFolder(tmp.newFolder("data"));
        // One Calendar serves both loops: the inner loop sets its hour and the outer loop moves it
        // one day on after each pass, starting today.
        Calendar day = Calendar.getInstance();
        SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy");
        // Minutes and seconds are written as a fixed 00, so each record's timestamp is on the
        // hour.
        SimpleDateFormat timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:00:00");
        DataFolder.Place place = data.place(1001, "Valcolle", 0, 45.1, 9.2)
                .situation(Map.of("simbolo", "1", "temperatura", "18", "temperaturaF", "64"))
                .lastUpdate("09:30").description("sereno").text("simbolo", "1", "Sereno")
                .element("effemeridi", Map.of("sole_sorge", "07:40", "sole_tramonta", "16:40", "luna_leva", "10:00",
                        "luna_cala", "20:00", "fase_lunare", "Luna crescente"))
                .add("unit", Map.of("nome", "DFP_HOME_AD_UNIT", "pos", "2", "perc", "0"));
        // six days of three-hourly rows (this model: 10°), the other models' records for the same hours (ECMWF 21°, UKMO 22°)
        for (int d = 0; d < 6; d++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            place.day(Map.of("data", date.format(day.getTime()), "min", "4°", "max", "12°", "simbolo", "1"));
            // Hours 0, 3, ... 21: eight rows per day, the eight hours the test later expects in
            // each column.
            for (int h = 0; h < 24; h += 3) {
                place.hour(d, Map.of("giorno", date.format(day.getTime()), "ora", String.valueOf(h), "simbolo", "1",
                        "temperatura", "10", "temperaturaF", "50"));
                day.set(Calendar.HOUR_OF_DAY, h);
                for (String source : new String[]{"ECMWF", "UKMO"}) {
                    Map<String, Object> record = new HashMap<>();
                    record.put("timestamp", timestamp.format(day.getTime()));
                    record.put("temperature", source.equals("ECMWF") ? 21 : 22);
                    record.put("realSituation", 1);
                    // The records also carry their day of month and hour apart from the timestamp.
                    record.put("timeDetails", Map.of("day", day.get(Calendar.DAY_OF_MONTH), "hour", h));
                    data.forecast(1001, source, "trihoral", record);
                }
            }
        }
        // Saved once, after every day and hour has been added to the place.
        place.save();
        server = new WeatherServer(data.root).start().useAsRemoteConfig(tmp.newFile("remoteconfig.properties"),
                Map.of("compare_forecasts_enabled", "true", "compare_forecasts_source_ecmwf", "ECMWF",
                        "compare_forecasts_source_ukmo", "UKMO"));
        Application app = RuntimeEnvironment.getApplication();
        // Sets the data path and marks onboarding done, so MainActivity goes straight to the home
        // of the stored place, 1001, rather than locating the device.
        AppConfiguration.setDataPath(app);
        OnboardingActivity.setOnboardingCompleted(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("automatic_location", false).apply();
        app.getSharedPreferences("last_locality_visited", 0).edit().putInt("lid", 1001).apply();
        // the shipped places database puts the place in Europe
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("calterel.remoteconfig");
    }

    @Test
    public void theHomeButtonComparesThisModelWithTheOthersDayByDay() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView days = main.findViewById(R.id.home_days_list);
        // Waits until the adapter exists and holds a row of the button's view type.
        await(() -> days.getAdapter() != null && button(days) >= 0);
        View row = days.getAdapter().getView(button(days), null, days);
        assertEquals("Mostra più giorni", ((TextView) row.findViewById(R.id.clickable)).getText().toString());
        row.findViewById(R.id.compareForecastsClickable).performClick();
        ShadowLooper.idleMainLooper();

        CompareForecastsFragment compare = (CompareForecastsFragment) FragmentsManager.getInstance().getActualContentFragment();
        ViewGroup dayViews = compare.requireView().findViewById(R.id.compare_forecasts_container);
        await(() -> dayViews.getChildCount() > 0);
        // today to the fifth day (from dayAfter after 23:00)
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 23 ? 5 : 6, dayViews.getChildCount());
        // Counting from the end keeps the same day whatever the child count: with 6 children index
        // 2 is the day after tomorrow, and with 5 (today dropped) index 1 is.
        View dayAfter = dayViews.getChildAt(dayViews.getChildCount() - 4);
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, 2);
        assertTrue(((TextView) dayAfter.findViewById(R.id.compare_day_label)).getText().toString()
                .endsWith(" " + date.get(Calendar.DAY_OF_MONTH)));
        // this model, then the two others, each with the day's eight hours
        ViewGroup sources = dayAfter.findViewById(R.id.compare_source_container);
        // One column for this place's own model, then one per other source; index 2 is the source
        // served at 22°.
        assertEquals(3, sources.getChildCount());
        assertEquals(8, ((ViewGroup) dayAfter.findViewById(R.id.compare_hours_container)).getChildCount());
        ViewGroup ukmo = sources.getChildAt(2).findViewById(R.id.compare_source_hour_container);
        assertEquals(8, ukmo.getChildCount());
        // The last hour, index 7 (21:00), reads 22 in the third column and 10 in the first.
        assertTrue(((TextView) ukmo.getChildAt(7).findViewById(R.id.temp_label)).getText().toString().startsWith("22"));
        assertTrue(((TextView) ((ViewGroup) sources.getChildAt(0).findViewById(R.id.compare_source_hour_container))
                .getChildAt(7).findViewById(R.id.temp_label)).getText().toString().startsWith("10"));
        // on the laid-out screen the hours and the other models' values take room below the day's label
        View window = main.getWindow().getDecorView();
        DisplayMetrics screen = main.getResources().getDisplayMetrics();
        // Measures the window exactly at the display size and lays it out, so getLocationInWindow
        // gives real positions rather than zeros.
        window.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, screen.widthPixels, screen.heightPixels);
        // each source's value for an hour stands on that hour's line, the sources left to right after the hours
        ViewGroup hours = dayAfter.findViewById(R.id.compare_hours_container);
        // Each source column must start strictly to the right of the hours column or of the
        // previous source column.
        int left = at(hours)[0];
        for (int s = 0; s < 3; s++) {
            ViewGroup column = sources.getChildAt(s).findViewById(R.id.compare_source_hour_container);
            assertTrue(at(column)[0] > left);
            left = at(column)[0];
            for (int h = 0; h < 8; h++) {
                View hour = hours.getChildAt(h).findViewById(R.id.compare_hour_label);
                View value = column.getChildAt(h).findViewById(R.id.temp_label);
                // The value's top and bottom must both fall within the vertical span of the same
                // hour's label.
                assertTrue(at(value)[1] >= at(hour)[1] && at(value)[1] + value.getHeight() <= at(hour)[1] + hour.getHeight());
            }
        }
    }

    /**
     * Returns the view's x and y in window coordinates.
     */
    private static int[] at(View view) {
        int[] point = new int[2];
        view.getLocationInWindow(point);
        return point;
    }

    /**
     * Returns the first adapter position whose view type is 6 or 7, the types the test takes as
     * the row with the more-days label and compare control, or -1 when none is present.
     */
    private static int button(ListView days) {
        for (int i = 0; i < days.getAdapter().getCount(); i++) {
            int type = days.getAdapter().getItemViewType(i);
            if (type == 6 || type == 7) return i;
        }
        return -1;
    }

    /**
     * Polls for up to ten seconds, idling the main looper and sleeping 20 ms between checks; on
     * timeout it returns quietly, so the failure shows in the next assertion.
     */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
