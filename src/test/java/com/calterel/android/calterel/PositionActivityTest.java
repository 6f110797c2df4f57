/*
 * Drives the position screen under Robolectric against a WeatherServer that serves one place, Roma
 * (id 42), while the app's favourites hold place 1001. Setup resets app state, sets the data path,
 * stores the favourite, writes the place into a temporary data folder and starts the server as the
 * remote config; teardown stops the server and clears its property. The test grants location
 * permission, opens the screen and feeds it a GPS fix. It waits for the city to appear, then
 * checks the favourites tab, its single row and two button labels.
 */
package com.calterel.android.calterel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calterel.android.calterel.config.AppConfiguration;
import com.calterel.android.calterel.model.DBUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;

import standin.weather.DataFolder;
import standin.weather.WeatherServer;

/** The position screen: the place of the device's position, and the saved places by tab. */
@RunWith(RobolectricTestRunner.class)
public class PositionActivityTest {

    /**
     * JUnit creates this folder before each test and deletes it after; it holds the served data
     * and the remote config file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private WeatherServer server;

    @Before
    public void places() throws Exception {
        // Runs before the application or the data path is touched, so each test starts from the
        // state it sets.
        host.AppState.reset();
        app = RuntimeEnvironment.getApplication();
        AppConfiguration.setDataPath(app);
        // Stores place 1001 as a favourite before the screen exists, so the favourites tab has
        // exactly one row. The served data holds only place 42, so that row's name cannot come
        // from the server.
        DBUtils.putFavourites(1001, app, false, 0);

        File data = tmp.newFolder("data");
        new DataFolder(data).place(42, "Roma", 0, 41.9, 12.5).situation(Map.of("simbolo", "1")).save();
        // The server starts before any activity, so the screen's first requests find it. The
        // remote config file is written with no keys.
        server = new WeatherServer(data).start().useAsRemoteConfig(tmp.newFile("remoteconfig.properties"), Map.of());
    }

    @After
    public void stop() {
        server.stop();
        // Cleared so that a later test in the same JVM does not inherit this server's remote
        // config.
        System.clearProperty("calterel.remoteconfig");
    }

    /** The screen asks the device for a fix and shows the nearest place as the current position; the favourites
     * tab lists the saved places. */
    @Test
    public void showsThePlaceOfTheDevicesPositionAndTheSavedPlaces() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager device = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Without granted permissions and an enabled GPS provider, the screen would never receive
        // the fix simulated below.
        shadowOf(device).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        PositionActivity position = Robolectric.buildActivity(PositionActivity.class, new Intent(app, PositionActivity.class)).setup().get();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.8);
        fix.setLongitude(12.6);
        fix.setTime(System.currentTimeMillis());
        // The fix at 41.8, 12.6 lies 0.1 degree from Roma (41.9, 12.5) on each axis, about 0.14
        // degrees in all, so Roma is the nearest place.
        shadowOf(device).simulateLocation(fix);
        TextView city = position.findViewById(R.id.position_current_city);
        // Polls up to 300 times at 20 ms each, about 6 s in all. The sleep lets background work
        // progress, and idling the main looper runs the callbacks it posts, until the city text
        // reads Roma.
        for (int i = 0; i < 300 && !"Roma".contentEquals(city.getText()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Roma", city.getText().toString());

        position.findViewById(R.id.position_tab_favourites).performClick();
        RecyclerView list = position.findViewById(R.id.position_locations_list);
        assertEquals(1, list.getAdapter().getItemCount());
        // No layout pass creates rows in this test, so the first row is created and bound by hand
        // through the adapter.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        list.getAdapter().bindViewHolder(row, 0);
        assertEquals("Valcolle", ((TextView) row.itemView.findViewById(R.id.position_nearby_name)).getText().toString());
        // the buttons say what they do, in the app's words
        assertEquals("Vicine", ((TextView) position.findViewById(R.id.position_tab_nearby)).getText().toString());
        assertEquals(app.getString(R.string.menu_settings), ((TextView) position.findViewById(R.id.notifications_row_button)).getText().toString());
    }
}
