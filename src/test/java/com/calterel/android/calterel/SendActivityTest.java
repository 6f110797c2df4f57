package com.calterel.android.calterel;

import static org.junit.Assert.assertEquals;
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


import standin.weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class SendActivityTest {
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
        System.clearProperty("calterel.remoteconfig");
    }

    @Test
    public void aReportReachesTheWebServiceWithTheFormsFields() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SendActivity.class).putExtra("city", "Milano");
        SendActivity a = Robolectric.buildActivity(SendActivity.class, i).setup().get();
        a.url_api = server.baseUrl() + "/ws?";
        ((EditText) a.findViewById(R.id.userName)).setText("Anna");
        ((EditText) a.findViewById(R.id.userEmail)).setText("anna@example.org");
        ((EditText) a.findViewById(R.id.Temperature)).setText("7");

        a.findViewById(R.id.Send).performClick();
        OldScreensFixture.await(a::isFinishing);

        JsonObject sent = server.received("sendSegnalazione").get(0);
        assertEquals("Milano", sent.get("citta").getAsString());
        assertEquals(String.valueOf(OldScreensFixture.MILANO), sent.get("lid").getAsString());
        assertEquals("Anna", sent.get("nome").getAsString());
        assertEquals("7", sent.get("temperatura").getAsString());
        assertEquals("android", sent.get("source").getAsString());
        assertTrue(a.isFinishing());
    }
}
