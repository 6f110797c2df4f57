/*
 * Checks the radar tab of MainActivity against a local WeatherServer: the interactive radar map
 * with its frame overlays, the clouds layer, the Huawei map path and the stations map. setUp
 * resets the location manager singleton. It then writes a v2 and a v1 radar config built from
 * FRAMES, the tiles those frames serve and four stations. Its remote config turns on the
 * interactive radar and radar v2, and single tests swap in a v1-only config. Each test installs a
 * services package before starting the activity. awaitMap and find dig the live map out of nested
 * child fragments, and await polls the main looper until a condition holds.
 */
package com.calterel.android.calterel.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.manager.LocationManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import host.ShadowRetrofitPlatform;
import standin.weather.DataFolder;
import standin.weather.WeatherServer;

/** The radar tab of MainActivity: the interactive radar map with the served frames, and the stations map. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRetrofitPlatform.class, instrumentedPackages = "retrofit2")
public class RadarMapsNewFragmentTest {
    /**
     * Three frame timestamps; the JSON loop in setUp marks the last one as forecast, and only the
     * first two also get satellite frames.
     */
    private static final long[] FRAMES = {1765700000L, 1765700600L, 1765701200L};
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private WeatherServer server;
    /**
     * These bytes are served as every tile and compared back, byte for byte, with what the tile
     * providers return.
     */
    private final byte[] tile = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    @Before
    public void setUp() throws Exception {
        host.AppState.reset();
        // the app's location manager, made at the first start of the app in this process, on this test's device
        Field location = LocationManager.class.getDeclaredField("instance");
        location.setAccessible(true);
        location.set(null, null);
        LocationManager.init(RuntimeEnvironment.getApplication());
        DataFolder data = new DataFolder(new File(tmp.getRoot(), "data"));
        StringBuilder frames = new StringBuilder(), satellite = new StringBuilder();
        for (int i = 0; i < FRAMES.length; i++) {
            // Each frame is written as a JSON object, with a comma before all but the first. Its
            // URL uses the ${base_url} placeholder rather than an address, since the server only
            // starts at the end of setUp.
            frames.append(i == 0 ? "" : ",").append("{\"timestamp\":").append(FRAMES[i])
                    .append(",\"url\":\"${base_url}/files/radar/").append(FRAMES[i]).append("\",\"forecast\":").append(i == 2).append('}');
            // Only frames 0 and 1 get a satellite entry, so the v2 config lists two satellite
            // frames against three radar ones.
            if (i < 2) {
                satellite.append(i == 0 ? "" : ",").append("{\"timestamp\":").append(FRAMES[i])
                        .append(",\"url\":\"${base_url}/files/sat/").append(FRAMES[i]).append("\"}");
            }
        }
        // In the v2 config, alphaRadar 0.8 shows up later as radar transparency 0.2, and
        // alphaSatellite 0.5 as satellite transparency 0.5.
        data.radarConfig(2, "{\"alphaRadar\":0.8,\"alphaSatellite\":0.5,\"minZoom\":4,\"maxZoom\":8,"
                + "\"boundingBox\":{\"minLat\":35,\"maxLat\":48,\"minLon\":5,\"maxLon\":20},\"timelineStart\":{\"index\":1},"
                + "\"radarTileInfos\":[" + frames + "],\"satelliteInfos\":[" + satellite + "]}");
        // The v1 config holds only alphaRadar 0.6 and the radar frames, with no satellite list;
        // the tests that use it expect transparency 1 − 0.6 = 0.4.
        data.radarConfig(1, "{\"alphaRadar\":0.6,\"radarTileInfos\":[" + frames + "]}");
        // The one tile the tests ask of frame 1: zoom 5, x 17, y 11, under the v2 path layout.
        data.file("files/radar/" + FRAMES[1] + "/5/17/11.png", tile);
        // The same tile of frame 2, placed under the path the v1 512 px provider requests.
        data.file("files/radar/" + FRAMES[2] + "/512/5/17/11/2/1_1.png", tile);
        // The two Milano stations lie close together and are expected as one cluster. Roma Centro
        // carries the full reading shown in the info window. Napoli has no temperature and gets no
        // marker, so four stations give two markers.
        data.station(Map.of("geometry", Map.of("latitude", 45.46, "longitude", 9.19), "properties", Map.of("station",
                "Milano Brera", "source", "arpa", "temperature", 11.5)));
        data.station(Map.of("geometry", Map.of("latitude", 45.48, "longitude", 9.24), "properties", Map.of("station",
                "Milano Lambrate", "source", "arpa", "temperature", 12.5)));
        data.station(Map.of("geometry", Map.of("latitude", 41.90, "longitude", 12.49), "properties", Map.of("station",
                "Roma Centro", "source", "arpa", "temperature", 15.0, "altitude", "21", "localDate", "2026-12-14T10:00:00Z",
                "precipation", "0.2", "windSpeedKmH", "7")));
        data.station(Map.of("geometry", Map.of("latitude", 40.85, "longitude", 14.27), "properties", Map.of("station",
                "Napoli (no reading)", "source", "arpa")));
        // The server starts only after every file is written.
        server = new WeatherServer(data.root).start().useAsRemoteConfig(tmp.newFile("remote.properties"),
                Map.of("interactive_radar_enabled", "true", "radar_v2_enabled", "true"));
    }

    /** The device's mobile services: Google Play services or Huawei's HMS Core. */
    private static void install(String servicesPackage) {
        // Registers a bare package under the given name with Robolectric's package manager, which
        // is enough for the app to find those services installed.
        PackageInfo services = new PackageInfo();
        services.packageName = servicesPackage;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(services);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("calterel.remoteconfig");
    }

    /** The radar tab shows the served frames as tile overlays over Italy, each reading its tiles from its frame's
     * URL; moving the seek bar shows that frame alone. */
    @Test
    public void theRadarTabShowsTheServedFramesAndTheSeekBarPicksOne() throws Exception {
        install("com.google.android.gms");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_bar_button_radar).performClick();
        // awaitMap returns once the map exists, but the overlays are added later, hence the
        // separate wait for all three.
        GoogleMap map = awaitMap(InteractiveRadarMapFragment.class);
        await(() -> map.getTileOverlays().size() == FRAMES.length);
        // The starting camera the tab sets for this config.
        assertEquals(41.87, map.getCameraPosition().target.latitude, 0.01);
        assertEquals(5.3f, map.getCameraPosition().zoom, 0.01f);

        SeekBar seekBar = main.findViewById(R.id.seekbar);
        // There is one seek bar step per frame, so three frames give positions 0 to 2.
        assertEquals(FRAMES.length - 1, seekBar.getMax());
        // Expected visible with this config, whose last frame is marked forecast.
        assertEquals(View.VISIBLE, main.findViewById(R.id.seekbar_forecast_container).getVisibility());
        // Position 1 shows frame 1 alone: its overlay takes transparency 1 − 0.8 = 0.2, while the
        // other two stay fully transparent at 1.
        seekBar.setProgress(1);
        List<TileOverlay> overlays = map.getTileOverlays();
        assertEquals(1f, overlays.get(0).getTransparency(), 0f);
        assertEquals(0.2f, overlays.get(1).getTransparency(), 0.001f);
        assertEquals(1f, overlays.get(2).getTransparency(), 0f);

        // the tile of Italy at zoom 5, as the map asks the frame's overlay for it
        assertArrayEquals(tile, overlays.get(1).getTileProvider().getTile(17, 11, 5).data);
        assertTrue(server.requests().contains("GET /files/radar/" + FRAMES[1] + "/5/17/11.png"));

        // the location button brings the map to where the device is
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(45.46);
        here.setLongitude(9.19);
        here.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(here);
        shadowOf(main).clickMenuItem(R.id.action_user_location);
        // The button's camera move ends at zoom 9, so waiting on the zoom waits out the camera
        // update.
        await(() -> map.getCameraPosition().zoom == 9f);
        assertEquals(45.46, map.getCameraPosition().target.latitude, 1e-4);
        assertEquals(9.19, map.getCameraPosition().target.longitude, 1e-4);
    }

    /** The clouds button, with the radar shown, lays the satellite frames under the radar ones; a frame shows both,
     * again when the user comes back to the app. */
    @Test
    public void theCloudsButtonAddsTheSatelliteFramesUnderTheRadar() throws Exception {
        install("com.google.android.gms");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        main.findViewById(R.id.tab_bar_button_radar).performClick();
        // Idling before the clouds click lets the radar tab's fragments be in place to receive it.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.clouds_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = awaitMap(InteractiveRadarMapFragment.class);
        // The three radar overlays plus the two satellite frames.
        await(() -> map.getTileOverlays().size() == FRAMES.length + 2);

        ((SeekBar) main.findViewById(R.id.seekbar)).setProgress(1);
        // After picking frame 1, counts the visible overlays by layer: radar ones at z-index 20,
        // and satellite ones at z-index 10 with transparency 0.5. Exactly one of each must be
        // showing.
        int radar = 0, clouds = 0;
        for (TileOverlay overlay : map.getTileOverlays()) {
            if (overlay.getTransparency() < 1) {
                if (overlay.getZIndex() == 20) radar++;
                else if (overlay.getZIndex() == 10 && Math.abs(overlay.getTransparency() - 0.5f) < 0.001f) clouds++;
            }
        }
        assertEquals(1, radar);
        assertEquals(1, clouds);

        // back from another app, the map shows the frames again
        screen.pause().stop();
        // Stopping the activity removes every overlay from the map.
        assertEquals(0, map.getTileOverlays().size());
        screen.restart().start().resume();
        // Resuming must add all five overlays again.
        await(() -> map.getTileOverlays().size() == FRAMES.length + 2);
    }

    /** With the v1 radar config, which lists no satellite frames, the clouds button keeps the radar frames shown. */
    @Test
    public void theCloudsButtonWithoutSatelliteFramesKeepsTheRadar() throws Exception {
        install("com.google.android.gms");
        // Replaces the remote config with one that lacks radar_v2_enabled, so the tab reads the v1
        // config, which has no satellite frames.
        server.useAsRemoteConfig(tmp.newFile("remote-v1.properties"), Map.of("interactive_radar_enabled", "true"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_bar_button_radar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.clouds_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = awaitMap(InteractiveRadarMapFragment.class);
        // Still three overlays: with no satellite frames, the clouds button adds nothing.
        await(() -> map.getTileOverlays().size() == FRAMES.length);

        ((SeekBar) main.findViewById(R.id.seekbar)).setProgress(1);
        // Frame 1 is shown with transparency 0.4, from the v1 alphaRadar of 0.6.
        assertEquals(0.4f, map.getTileOverlays().get(1).getTransparency(), 0.001f);
    }

    /** Without Play services, on HMS Core, the radar comes on Huawei's map; radar v1 tiles are 512 px ones. */
    @Test
    public void onAHuaweiDeviceTheRadarComesOnHuaweisMap() throws Exception {
        // Only the HMS Core package is installed, so Play services are absent.
        install("com.huawei.hwid");
        server.useAsRemoteConfig(tmp.newFile("remote-v1.properties"), Map.of("interactive_radar_enabled", "true"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_bar_button_radar).performClick();
        // The map here is Huawei's SupportMapFragment rather than the Google one, so awaitMap
        // can't be used; it is looked up directly under the content fragment.
        await(() -> find(FragmentsManager.getInstance().getActualContentFragment(), R.id.map) != null);
        com.huawei.hms.maps.HuaweiMap[] map = new com.huawei.hms.maps.HuaweiMap[1];
        ((com.huawei.hms.maps.SupportMapFragment) find(FragmentsManager.getInstance().getActualContentFragment(), R.id.map))
                .getMapAsync(m -> map[0] = m);
        await(() -> map[0] != null && map[0].getTileOverlays().size() == FRAMES.length);

        ((SeekBar) main.findViewById(R.id.seekbar)).setProgress(2);
        com.huawei.hms.maps.model.TileOverlay shown = map[0].getTileOverlays().get(2);
        assertEquals(0.4f, shown.getTransparency(), 0.001f);
        com.huawei.hms.maps.model.Tile tileOfItaly = shown.getTileProvider().getTile(17, 11, 5);
        // v1 tiles come 512 px wide and are read from the 512 path placed in setUp.
        assertEquals(512, tileOfItaly.width);
        assertArrayEquals(tile, tileOfItaly.data);
    }

    /** The stations tab shows the served stations with a reading, the nearby ones as one cluster; a tap on a
     * station opens its readings, a tap on the cluster zooms in on it. */
    @Test
    public void theStationsTabShowsTheServedStationsAndATapOpensOne() throws Exception {
        install("com.google.android.gms");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_bar_button_radar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.centraline_button).performClick();
        GoogleMap map = awaitMap(CentralineMapFragment.class);
        // Two markers: one for Roma Centro and one cluster for the two Milano stations, while
        // Napoli, with no reading, is left out.
        await(() -> map.getMarkers().size() == 2);
        Marker roma = null, milano = null;
        for (Marker marker : map.getMarkers()) {
            // Any marker not titled Roma Centro is the Milano cluster.
            if ("Roma Centro".equals(marker.getTitle())) roma = marker;
            else milano = marker;
        }
        assertEquals(41.90, roma.getPosition().latitude, 1e-6);

        // Clicking a station fills its info window from its readings: temperature 15.0 and wind
        // speed 7.
        map.clickMarker(roma);
        View window = map.getInfoWindowView(roma);
        assertEquals("Roma Centro", ((TextView) window.findViewById(R.id.centraline_title)).getText().toString());
        assertEquals("Temperatura: 15.0°", ((TextView) window.findViewById(R.id.centraline_temperature)).getText().toString());
        // Only the end of the time text is checked.
        assertTrue(((TextView) window.findViewById(R.id.centraline_time)).getText().toString().endsWith(" 14/12"));
        assertEquals("Vento: 7 km/h", ((TextView) window.findViewById(R.id.centraline_wind_speed)).getText().toString());

        // Clicking the cluster zooms in on it, so the camera lands near zoom 6.3, centred about
        // 45.47, midway between 45.46 and 45.48.
        map.clickMarker(milano);
        assertEquals(6.3f, map.getCameraPosition().zoom, 0.01f);
        assertEquals(45.47, map.getCameraPosition().target.latitude, 0.01);
    }

    /** The map of the tab the radar screen shows now (a fragment of that type), once it is ready. */
    private GoogleMap awaitMap(Class<? extends Fragment> tab) throws Exception {
        // Tab switches are asynchronous, so this first waits for the radar screen's
        // fragments_container to hold a fragment of the requested type.
        await(() -> tab.isInstance(find(FragmentsManager.getInstance().getActualContentFragment(), R.id.fragments_container)));
        Fragment shown = find(FragmentsManager.getInstance().getActualContentFragment(), R.id.fragments_container);
        await(() -> find(shown, R.id.map) != null);
        // getMapAsync hands the map to a callback, so a one-element array carries it out of the
        // lambda.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) find(shown, R.id.map)).getMapAsync(m -> map[0] = m);
        await(() -> map[0] != null);
        return map[0];
    }

    /** The fragment shown in a container of a fragment or of its children. */
    private static Fragment find(Fragment parent, int container) {
        // A fragment that is not added has no usable child manager, so the search stops there.
        if (parent == null || !parent.isAdded()) return null;
        Fragment f = parent.getChildFragmentManager().findFragmentById(container);
        if (f != null) return f;
        // The search is depth-first: if the container isn't among this fragment's own children,
        // each child is searched in turn, and the first match wins.
        for (Fragment child : parent.getChildFragmentManager().getFragments()) {
            f = find(child, container);
            if (f != null) return f;
        }
        return null;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for at most 10 s, idling the main looper on each pass so that posted
        // work and callbacks run.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The final check turns a timeout into a test failure.
        assertTrue(condition.getAsBoolean());
    }
}
