/*
 * Checks that each home widget of a place shows the data the local weather server serves for it:
 * air quality, marine, ski report, webcams, interactive radar, climatic averages and the news
 * ticker. serve builds four days starting today, adds the widgets' data through widgetData, and
 * starts the server with the remote config switches in WIDGETS_ON. Tests may add or replace data
 * through the data and place fields before they build MainActivity, because the home loads the
 * data when it starts. The row helper scrolls the home list to a widget's item and returns its
 * view.
 */
package com.calterel.android.calterel.fragment;

import static host.Screens.await;
import static host.Screens.hasText;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.OnboardingActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.config.AppConfiguration;
import com.calterel.android.calterel.model.AirQuality;
import com.calterel.android.calterel.model.ClimaticAveragesWidgetData;
import com.calterel.android.calterel.model.InteractiveRadarMapWidget;
import com.calterel.android.calterel.model.MarineWidgetForecast;
import com.calterel.android.calterel.model.WebcamWidgetData;
import com.calterel.android.calterel.model.snow.SkiinfoReport;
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
import java.util.List;
import java.util.Map;

import host.ShadowRetrofitPlatform;
import standin.weather.DataFolder;
import standin.weather.WeatherServer;

/** The home's widgets of a place with their data served: air quality, marine, ski, webcams, radar, climatic averages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRetrofitPlatform.class, instrumentedPackages = "retrofit2")
public class HomeWidgetsTest {
    /** The remote-config switches of these widgets. */
    public static final Map<String, String> WIDGETS_ON = Map.of("widget_air_quality_enabled", "true",
            "ski_info_enabled", "1", "webcam_widget_enabled", "true", "interactive_radar_enabled", "true",
            "interactive_radar_widget_enabled", "true", "climatic_average_widget_enabled", "true");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Started with WIDGETS_ON as its remote config and stopped after each test.
     */
    private WeatherServer server;
    private DataFolder data;
    /**
     * Kept so a test can change an element and save the place again before the activity starts.
     */
    private DataFolder.Place place;

    @Before
    public void serve() throws Exception {
        // App state from earlier tests is cleared before anything else is written.
        host.AppState.reset();
        data = new DataFolder(tmp.newFolder("data"));
        place = data.place(1001, "Valcolle", 0, 45.1, 9.2)
                .situation(Map.of("simbolo", "1", "temperatura", "18", "temperaturaF", "64")).description("Sereno").lastUpdate("09:30")
                .element("effemeridi", Map.of("sole_sorge", "07:40", "sole_tramonta", "16:40"))
                .add("unit", Map.of("nome", "DFP_HOME_AD_UNIT", "pos", "2", "perc", "0"));
        Calendar day = Calendar.getInstance();
        // Four days in a row starting from today, all with the same symbol and the same
        // temperatures.
        for (int d = 0; d < 4; d++, day.add(Calendar.DATE, 1)) {
            place.day(Map.of("data", new SimpleDateFormat("dd/MM/yyyy").format(day.getTime()), "simbolo", "1",
                    "min", "4°", "max", "12°", "min_full", "4.2", "max_full", "12.4"));
        }
        // The widget data is attached before the single save, so it lands in the same files.
        widgetData(data, place, 1001).save();
        server = new WeatherServer(data.root).start().useAsRemoteConfig(tmp.newFile("remoteconfig.properties"), WIDGETS_ON);
        Application app = RuntimeEnvironment.getApplication();
        AppConfiguration.setDataPath(app);
        OnboardingActivity.setOnboardingCompleted(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("automatic_location", false).apply();
        // The home opens place 1001 rather than a located place.
        app.getSharedPreferences("last_locality_visited", 0).edit().putInt("lid", 1001).apply();
        // a device with Google Play services, whose map the radar widget shows
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** What these widgets show for a place, as the services serve it: the air quality index and the sea state now
     * (in the forecast), the ski resort's report, the place's webcams, the radar config, the climatic averages. */
    public static DataFolder.Place widgetData(DataFolder data, DataFolder.Place place, int lid) {
        // Precipitation is served as an empty string here, while the second test serves no
        // precipitation key at all.
        place.element("realtime", Map.of("aria_iqa_index", "37", "aria_iqa_flag", "#50CCAA", "precipitazioni", ""))
                .marine(0, Map.of("ora", "10:00", "descrizione", "Poco mosso", "sea_ico", "mareDet2"))
                .text("simbolo", "1", "Sereno");
        // Days 1 to 3 get one noon marine row each with a wave height, on top of day 0's current
        // sea state.
        for (int d = 1; d <= 3; d++) {
            place.marine(d, Map.of("ora", "12:00", "altezza_onda", "150 cm"));
        }
        // latestSnow is the value the ski widget is expected to show.
        data.snowResort(lid, "{\"resortName\":\"Valcolle Ski\",\"resortProviderFullName\":\"Neve Italia\","
                + "\"info\":{\"detailEnabled\":true},\"openRuns\":7,\"totalRuns\":20,\"openLifts\":\"5\",\"totalLifts\":\"12\",\"openKmPistes\":\"20\",\"kmPistes\":\"45\","
                + "\"latestSnow\":\"12/12/2026\",\"snowUpperDepth\":\"80\",\"snowLowerDepth\":\"40\"}");
        data.webcam(lid, "Valcolle", Map.of("name", "Piazza del Duomo", "sourceType", 1));
        // The bounding box covers lat 35 to 48 and lon 6 to 19, so the place at 45.1, 9.2 lies
        // inside it and the radar widget keeps its map.
        data.radarConfig(1, "{\"widgetZoom\":7,\"boundingBox\":{\"minLat\":35,\"maxLat\":48,\"minLon\":6,\"maxLon\":19},"
                + "\"radarTileInfos\":[{\"timestamp\":1765700000,\"url\":\"${base_url}/files/radar/{z}/{x}/{y}.png\"}]}");
        JsonObject averages = new JsonObject();
        // The hourly, daily and monthly periods hold 24, 366 and 12 values. 366 gives every day of
        // a leap year a value.
        averages.add("orarie", period(24, 3f, 10f));
        averages.add("giorni", period(366, 1f, 9f));
        averages.add("mesi", period(12, 2f, 10f));
        JsonArray records = new JsonArray();
        // Every day's record has a t_max of 11.5, which is why the widget is expected to show "max
        // 11.5°C" for a year ago's day.
        for (int i = 0; i < 366; i++) {
            JsonObject r = new JsonObject();
            r.addProperty("t_min", 2.5);
            r.addProperty("t_max", 11.5);
            r.addProperty("simbolo", 1);
            r.addProperty("p_sum", 0.4);
            records.add(r);
        }
        JsonObject year = new JsonObject();
        year.add("records", records);
        averages.add("daily_min_max_for_year", year);
        // The historic minima and maxima are served as an empty object.
        averages.add("min_max_storico", new JsonObject());
        // the file is named after the place's nomefile in the places database
        data.climaticAverages("valcolle___" + lid + "_stats.json", averages.toString());
        return place;
    }

    private static JsonObject period(int size, float min, float max) {
        JsonObject p = new JsonObject();
        // Each period gets the same three keys with constant arrays, and t_mean is the midpoint.
        // For example, 3 and 10 give 6.5.
        for (Map.Entry<String, Float> e : Map.of("t_min", min, "t_max", max, "t_mean", (min + max) / 2).entrySet()) {
            JsonArray values = new JsonArray();
            for (int i = 0; i < size; i++) {
                values.add(e.getValue());
            }
            p.add(e.getKey(), values);
        }
        return p;
    }

    @Test
    public void eachWidgetOfTheHomeShowsWhatIsServedForThePlace() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView home = main.findViewById(R.id.home_days_list);
        List<Map.Entry<Class<?>, String>> shows = List.of(
                Map.entry(AirQuality.class, "37"),
                Map.entry(MarineWidgetForecast.class, "Poco mosso"),
                Map.entry(SkiinfoReport.class, "12/12/2026"),
                Map.entry(WebcamWidgetData.class, "Piazza del Duomo"),
                // a year ago's day, then today's maximum against the day's average
                Map.entry(ClimaticAveragesWidgetData.class, "max 11.5°C"),
                Map.entry(ClimaticAveragesWidgetData.class, "Max oggi 12°"));
        // Each widget is awaited separately, because each one loads its own data in its own time.
        for (Map.Entry<Class<?>, String> widget : shows) {
            assertTrue(widget.getKey().getSimpleName(), await(() -> {
                // The row is looked up again on each poll, since the list can change as the
                // widgets arrive.
                View row = row(home, widget.getKey());
                return row != null && hasText(row, widget.getValue());
            }));
        }
        // the radar widget gets its map once the radar config is served, and stays while the place lies in the area
        // that the config covers
        assertTrue(await(() -> {
            View radar = row(home, InteractiveRadarMapWidget.class);
            // The map counts as shown once the map container has at least one child view.
            return radar != null && ((ViewGroup) radar.findViewById(R.id.map)).getChildCount() > 0;
        }));
        // Idling lets the row finish binding before its title is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hasText(row(home, InteractiveRadarMapWidget.class), "Radar"));
    }

    @Test
    public void realTimeDataWithoutPrecipitationKeepsTheRadarInTheList() {
        // The same element key is set again without precipitazioni and saved before the activity
        // starts, so the home gets this version.
        place.element("realtime", Map.of("aria_iqa_index", "37", "aria_iqa_flag", "#50CCAA")).save();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView home = main.findViewById(R.id.home_days_list);
        assertTrue(await(() -> row(home, InteractiveRadarMapWidget.class) != null));
    }

    @Test
    public void theTickerShowsTheOnlyNewsItem() {
        // One category with a single item, which the ticker is expected to show by its title.
        data.newsCategory("0", "Primo piano", true).news("0", Map.of("id", "7", "titolo", "Neve in arrivo"), "Neve in arrivo");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(await(() -> hasText(main.findViewById(R.id.home_ticker_container), "Neve in arrivo")));
    }

    /** Scrolls the home list to the row of that item type and answers its view, or null. */
    private static View row(ListView list, Class<?> item) {
        // Only the first item of the given type is looked for, and null comes back if the adapter
        // has none.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.isInstance(list.getAdapter().getItem(i))) {
                // Scrolling to the item makes the list create its view, and idling lets the list
                // lay it out.
                list.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                // Child views are indexed from the first visible position, not from the adapter
                // position.
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        return null;
    }
}
