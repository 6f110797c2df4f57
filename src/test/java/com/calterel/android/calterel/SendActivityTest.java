/*
 * Checks the report form. A proxy routes the form's fixed host to the WeatherServer's port, so a
 * filled form is posted as a sendSegnalazione request. That request carries the city, its place
 * id, the name, the temperature and the source, and the screen then closes. With the server
 * stopped, a connection-error toast appears and the form stays open. HTTP goes through Apache's
 * client, which is shadowed, and the places database is prepared so the city name can be matched
 * to an id.
 */
package com.calterel.android.calterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.util.Set;

import host.ShadowApacheHttpClient;
import host.StandInProxy;
import standin.weather.WeatherServer;

/**
 * The shadow replaces parts of Apache's HTTP client; the package is instrumented so that
 * Robolectric can apply the shadow to those classes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowApacheHttpClient.class, instrumentedPackages = "org.apache.http.impl.client")
public class SendActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private WeatherServer server;
    private StandInProxy proxy;

    @Before
    public void setUp() throws Exception {
        server = OldScreensFixture.server(tmp.getRoot());
        // Prepares the places database in which the city name Roma is looked up.
        OldScreensFixture.placesDatabase();
        // the form posts to the host written in its code
        proxy = StandInProxy.route(Set.of("app.weather-service.example"), URI.create(server.baseUrl()).getPort());
    }

    @After
    public void tearDown() {
        // The proxy is closed before the server stops, the reverse of the order in which they were
        // opened.
        proxy.close();
        server.stop();
        System.clearProperty("calterel.remoteconfig");
    }

    @Test
    public void aReportReachesTheWebServiceWithTheFormsFields() throws Exception {
        // Only the city name is passed; the lid of 42 seen in the post is the id the screen finds
        // for Roma.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SendActivity.class).putExtra("city", "Roma");
        SendActivity a = Robolectric.buildActivity(SendActivity.class, i).setup().get();
        ((EditText) a.findViewById(R.id.userName)).setText("Bruno");
        ((EditText) a.findViewById(R.id.userEmail)).setText("bruno@example.net");
        ((EditText) a.findViewById(R.id.Temperature)).setText("-3");

        a.findViewById(R.id.Send).performClick();
        // Waits until the screen finishes, which it does after the post succeeds.
        OldScreensFixture.await(a::isFinishing);

        JsonObject sent = server.received("sendSegnalazione").get(0);
        assertEquals("Roma", sent.get("citta").getAsString());
        assertEquals("42", sent.get("lid").getAsString());
        assertEquals("Bruno", sent.get("nome").getAsString());
        assertEquals("-3", sent.get("temperatura").getAsString());
        assertEquals("android", sent.get("source").getAsString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void aReportThatCannotBePostedSaysSoAndKeepsTheForm() throws Exception {
        // Stopped before the form is built, so the post finds nothing listening on the routed
        // port.
        server.stop();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SendActivity.class).putExtra("city", "Roma");
        SendActivity a = Robolectric.buildActivity(SendActivity.class, i).setup().get();
        ((EditText) a.findViewById(R.id.userName)).setText("Bruno");
        ((EditText) a.findViewById(R.id.userEmail)).setText("bruno@example.net");

        a.findViewById(R.id.Send).performClick();
        // Waits for either outcome, so the test ends whether the screen closes or shows a toast;
        // the assertions then decide which one was right.
        OldScreensFixture.await(() -> a.isFinishing() || ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Errore di connessione. Riprova pi\u00f9 tardi", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }
}
