/*
 * Exercises the place search screen with Robolectric. A name typed into the field lists the
 * matching places of the local places database, and tapping a row returns its place_id and
 * place_name as the result. A place whose forecast was fetched through WSManager appears in the
 * chronology list, and a row's star adds or removes a favourite. Favourites are posted to a
 * WeatherServer under the user's UUID, and the position button turns a GPS fix into the nearest
 * place. Each waiting loop sleeps and idles the main looper so that work posted back to it runs.
 */
package com.calterel.android.calterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calterel.android.calterel.config.AppConfiguration;
import com.calterel.android.calterel.manager.WSManager;
import com.calterel.android.calterel.model.DBUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;

import standin.weather.DataFolder;
import standin.weather.WeatherServer;

/** The place search screen: a place found by name in the places database, and the place of the current position. */
@RunWith(RobolectricTestRunner.class)
public class SearchHomeActivityTest {

    /**
     * A fresh folder for each test; only the tests that start a server put data in it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;

    @Before
    public void places() throws Exception {
        // Runs before the application and the data path are set up, so no state from an earlier
        // test carries over.
        host.AppState.reset();
        app = RuntimeEnvironment.getApplication();
        AppConfiguration.setDataPath(app);
    }

    /** Typing part of a name lists the places of the database that match; picking one hands it back. */
    @Test
    public void aPlaceFoundByNameIsPicked() throws Exception {
        // Started with from_location_dialog set to true, as are the other tests here that read the
        // activity result.
        SearchHomeActivity search = Robolectric.buildActivity(SearchHomeActivity.class,
                new Intent(app, SearchHomeActivity.class).putExtra("from_location_dialog", true)).setup().get();
        ((EditText) search.findViewById(R.id.searchPlaceEditText)).setText("valc");

        RecyclerView list = search.findViewById(R.id.searchListRecyclerView);
        // Waits up to 200 polls of 20 ms, about 4 s, for the adapter that holds the matches of
        // "valc"; exactly one place must match.
        for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getAdapter().getItemCount());
        // No layout pass creates rows here, so the first row is created and bound through the
        // adapter by hand.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        list.getAdapter().bindViewHolder(row, 0);
        // The click goes to the row's mainContainer; the result code and extras are then read from
        // the shadow.
        row.itemView.findViewById(R.id.mainContainer).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertEquals(1001, shadowOf(search).getResultIntent().getIntExtra("place_id", 0));
        assertEquals("Valcolle", shadowOf(search).getResultIntent().getStringExtra("place_name"));
    }

    /** A place whose forecast was shown is listed in the chronology of the search screen, and can be picked again. */
    @Test
    public void aPlaceShownBeforeIsInTheChronology() throws Exception {
        File data = tmp.newFolder("data");
        new DataFolder(data).place(1001, "Valcolle", 0, 45.1, 9.2)
                .situation(Map.of("simbolo", "1", "temperatura", "18", "temperaturaF", "64")).save();
        WeatherServer server = new WeatherServer(data).start().useAsRemoteConfig(tmp.newFile("remoteconfig.properties"), Map.of());
        // A one-slot array lets the anonymous listener store whichever callback arrives, because a
        // captured local must be effectively final. A response, an exception or the text "no
        // connection" each end the wait.
        Object[] answer = new Object[1];
        try {
            new WSManager(app, new WSManager.WSManagerListener() {
                public void onWSResponse(Object r) { answer[0] = r; }
                public void onWSError(Exception e) { answer[0] = e; }
                public void onWSConnectionError() { answer[0] = "no connection"; }
            }).getForecast(1001, 0);
            // The answer itself is never checked; the loop only makes sure the request has ended,
            // within about 6 s, before the server stops.
            for (int i = 0; i < 300 && answer[0] == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // Stopped in finally, so a failed fetch does not leave the server running; the
            // chronology read below needs no server.
            server.stop();
        }

        // Opened after the fetch, so the chronology already holds place 1001 when the screen
        // builds its list.
        SearchHomeActivity search = Robolectric.buildActivity(SearchHomeActivity.class,
                new Intent(app, SearchHomeActivity.class).putExtra("from_location_dialog", true)).setup().get();
        RecyclerView chronology = search.findViewById(R.id.chronologyRecyclerView);
        // Read without waiting, because the chronology adapter is already set when setup returns.
        assertEquals(1, chronology.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = chronology.getAdapter().createViewHolder(chronology, chronology.getAdapter().getItemViewType(0));
        chronology.getAdapter().bindViewHolder(row, 0);
        assertEquals("Valcolle", ((TextView) row.itemView.findViewById(R.id.place)).getText().toString());
        row.itemView.findViewById(R.id.mainContainer).performClick();
        assertEquals(1001, shadowOf(search).getResultIntent().getIntExtra("place_id", 0));
    }

    /** The star of a found place adds it to the favourites shown above the search; a second tap removes it. */
    @Test
    public void aFoundPlaceIsAddedToTheFavouritesAndRemoved() throws Exception {
        // Started without from_location_dialog, the ordinary search mode.
        SearchHomeActivity search = Robolectric.buildActivity(SearchHomeActivity.class).setup().get();
        // the onboarding's current position row is not part of the normal search
        assertEquals(View.GONE, search.findViewById(R.id.onboardingCurrentPositionButton).getVisibility());
        ((EditText) search.findViewById(R.id.searchPlaceEditText)).setText("roma");
        RecyclerView list = search.findViewById(R.id.searchListRecyclerView);
        for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        list.getAdapter().bindViewHolder(row, 0);

        // The star on the first match for "roma" makes that place a favourite. Both the favourites
        // list and DBUtils show it at once, with "citta" set to Roma.
        row.itemView.findViewById(R.id.favouriteButton).performClick();
        RecyclerView favourites = search.findViewById(R.id.favouritesRecyclerView);
        assertEquals(1, favourites.getAdapter().getItemCount());
        assertEquals("Roma", DBUtils.getFavourites(app, false).get(0).get("citta"));

        // Binding the same holder again brings its star up to date with the favourite state, so
        // the second tap removes the place instead of adding it.
        list.getAdapter().bindViewHolder(row, 0);
        row.itemView.findViewById(R.id.favouriteButton).performClick();
        assertEquals(0, DBUtils.getFavourites(app, false).size());
        // The favourites list is looked up again and must now be empty, just like the stored
        // favourites.
        assertEquals(0, ((RecyclerView) search.findViewById(R.id.favouritesRecyclerView)).getAdapter().getItemCount());
    }

    /** A favourite added by its star is sent with the others to the server, the default favourite first. */
    @Test
    public void theFavouritesAreSentToTheServerDefaultFirst() throws Exception {
        // Place 1001 is stored once with the flag false and once with it true; the expected body
        // lists it first and only once.
        DBUtils.putFavourites(1001, app, false, 0);
        DBUtils.putFavourites(1001, app, true, 0);
        File data = tmp.newFolder("data");
        new DataFolder(data).place(1001, "Valcolle", 0, 45.1, 9.2).situation(Map.of("simbolo", "1")).save()
                .place(42, "Roma", 0, 41.9, 12.5).situation(Map.of("simbolo", "2")).save();
        WeatherServer server = new WeatherServer(data).start().useAsRemoteConfig(tmp.newFile("remoteconfig.properties"), Map.of());
        // the main screen, started before the search, names the user and keeps the application for sending the favourites
        String user = com.calterel.android.calterel.utils.AnalyticsUtils.getInstance().getUserUUID();
        // appContext is a private static field, so it is set by reflection with setAccessible, and
        // null is passed as the target object.
        java.lang.reflect.Field main = MainActivity.class.getDeclaredField("appContext");
        main.setAccessible(true);
        main.set(null, app);
        try {
            SearchHomeActivity search = Robolectric.buildActivity(SearchHomeActivity.class).setup().get();
            ((EditText) search.findViewById(R.id.searchPlaceEditText)).setText("roma");
            RecyclerView list = search.findViewById(R.id.searchListRecyclerView);
            for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
            list.getAdapter().bindViewHolder(row, 0);
            row.itemView.findViewById(R.id.favouriteButton).performClick();

            // Waits up to 300 polls of 20 ms for the server to record a body for this user.
            for (int i = 0; i < 300 && server.favourites(user) == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Each favourite is written as id,0; and 1001, stored before the search, comes before
            // the newly added 42.
            assertEquals("1001,0;42,0;", server.favourites(user));
        } finally {
            server.stop();
            // Cleared so that a later test does not inherit this server's remote config.
            System.clearProperty("calterel.remoteconfig");
        }
    }

    /** The position button asks the device for a fix and hands back the nearest place of the database. */
    @Test
    public void theCurrentPositionGivesTheNearestPlace() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager device = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(device).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        SearchHomeActivity search = Robolectric.buildActivity(SearchHomeActivity.class,
                new Intent(app, SearchHomeActivity.class).putExtra("from_location_dialog", true)).setup().get();

        // Clicked before the fix is fed, so the fix reaches the request that the button starts.
        search.findViewById(R.id.locationStandardButton).performClick();
        Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.8);
        fix.setLongitude(12.6);
        fix.setTime(System.currentTimeMillis());
        // Of the database's places, 41.8, 12.6 is nearest to place 42, which the result must name.
        shadowOf(device).simulateLocation(fix);

        // The screen finishes once it has chosen a place, so isFinishing serves as the wait
        // condition, for up to about 6 s.
        for (int i = 0; i < 300 && !search.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertEquals(42, shadowOf(search).getResultIntent().getIntExtra("place_id", 0));
    }
}
