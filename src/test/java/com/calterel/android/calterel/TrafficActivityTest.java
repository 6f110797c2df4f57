/*
 * Drives the highway search screen through to the traffic screen under Robolectric, against a
 * local WeatherServer in a temporary folder and a places database. The test clicks the first
 * highway and takes the intent that the click started. It then launches TrafficActivity from that
 * intent, checks its single listed event, and checks the result returned when that event is
 * chosen.
 */
package com.calterel.android.calterel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.calterel.android.calterel.search.SearchHighWaysActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class TrafficActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private WeatherServer server;

    @Before
    public void setUp() throws Exception {
        server = OldScreensFixture.server(tmp.getRoot());
        OldScreensFixture.placesDatabase();
    }

    @After
    public void tearDown() {
        server.stop();
        // The system property lives for the whole JVM, so it is cleared here to keep this test's
        // remote config from reaching another test class.
        System.clearProperty("calterel.remoteconfig");
    }

    @Test
    public void aHighwaysTrafficIsListedAndAnEntryGivesTheHighway() throws Exception {
        // Starts the highway search with type 1. The first row of the list it shows is expected to
        // be highway A1, as the sigla check below confirms.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SearchHighWaysActivity.class).putExtra("type", 1);
        SearchHighWaysActivity highways = Robolectric.buildActivity(SearchHighWaysActivity.class, start).setup().get();
        ((ListView) highways.findViewById(R.id.SearchPage)).performItemClick(null, 0, 0);
        // The click may start the next screen only after loading, so the test waits until an
        // intent is queued. peek leaves the intent in the queue, and get then removes it.
        OldScreensFixture.await(() -> shadowOf(highways).peekNextStartedActivity() != null);
        Intent traffic = shadowOf(highways).getNextStartedActivity();
        assertEquals("A1", traffic.getStringExtra("sigla"));

        TrafficActivity t = Robolectric.buildActivity(TrafficActivity.class, traffic).setup().get();
        ListView list = (ListView) t.findViewById(R.id.TrafficListView);
        // The adapter is only set once the traffic data has arrived from the server, so it is null
        // until then.
        OldScreensFixture.await(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        // Without measure and layout the ListView creates no children, and getChildAt(0) would
        // return null. A 480 by 800 box leaves room for the first row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("Coda a Lodi", ((TextView) list.getChildAt(0).findViewById(R.id.TrafficTitle)).getText().toString().trim());

        list.performItemClick(null, 0, 0);
        ShadowActivity shadow = shadowOf(t);
        // Choosing an event finishes the screen with RESULT_OK and hands back the place to open:
        // placeid 1 with type 5.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(1, shadow.getResultIntent().getIntExtra("placeid", 0));
        assertEquals(5, shadow.getResultIntent().getIntExtra("type", 0));
        // Runs any main-looper work still queued from the click before the test ends.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }
}
