/*
 * Opens WebcamActivity for the place OldScreensFixture.MILANO against a local WeatherServer and
 * checks that its single webcam is listed. Clicking that webcam must start WebCamView with the
 * webcam's image address, city and description as extras.
 */
package com.calterel.android.calterel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calterel.android.calterel.ui.WebCamView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WebcamActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private WeatherServer server;

    @Before
    public void setUp() throws Exception {
        server = OldScreensFixture.server(tmp.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("calterel.remoteconfig");
    }

    @Test
    public void aPlacesWebcamsAreListedAndOneOpensFullScreen() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), WebcamActivity.class)
                .putExtra("placeid", OldScreensFixture.MILANO);
        WebcamActivity a = Robolectric.buildActivity(WebcamActivity.class, start).setup().get();
        // The ListView is reached as the first child of the activity's content frame, so the test
        // expects the list to be the activity's whole content view.
        ListView list = (ListView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // The adapter is only set after the webcams have been loaded from the server.
        OldScreensFixture.await(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        Intent show = shadowOf(a).getNextStartedActivity();
        assertEquals(WebCamView.class.getName(), show.getComponent().getClassName());
        // The image address travels as a one-element array under remoteimages, not as a single
        // string.
        assertArrayEquals(new String[]{"http://127.0.0.1:1/cam.jpg"}, show.getStringArrayExtra("remoteimages"));
        assertEquals("Milano", show.getStringExtra("city"));
        assertEquals("Duomo", show.getStringExtra("description"));
    }
}
