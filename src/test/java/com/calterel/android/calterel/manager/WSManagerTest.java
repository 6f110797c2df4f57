/*
 * Serves forecasts from a JDK HttpServer on a free loopback port, set as ws_base_url through the
 * calterel.remoteconfig properties file, and records every query string it receives. Each request
 * builds a new WSManager through wsManager(), which clears result and error. awaitAnswer then
 * polls the main looper until the listener sets one of them. Tests change status and answer
 * between calls to check parsing, the request parameters, reuse of the file cache and fallback to
 * stale cached data.
 */
package com.calterel.android.calterel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.calterel.android.calterel.calteRelAppBase;
import com.calterel.android.calterel.config.AppConfiguration;
import com.calterel.android.calterel.model.Meteo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * A place's forecast as the app asks for it (WSManager -> MeteoData -> MeteoDataParse) from a web service on
 * 127.0.0.1, with the file cache rules.
 */
@RunWith(RobolectricTestRunner.class)
public class WSManagerTest {

    /**
     * A minimal valid answer for lid 42: the place, the current situation with a comma-decimal
     * temperature, and one forecast row for day 0.
     */
    private static final String ROMA = "<calteRel><localita lid='42' nome='Roma' type='0'/>"
            + "<situazione flag='V' temperatura='12,5°C'/><previsione day='0'><riga ora='10'/></previsione></calteRel>";

    private HttpServer server;
    private final List<String> queries = new ArrayList<>();
    private volatile int status = 200;
    private volatile String answer = ROMA;
    private Application app;

    private Object result;
    private Exception error;

    @Before
    public void startWebService() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ws", exchange -> {
            synchronized (queries) {
                queries.add(exchange.getRequestURI().getRawQuery());
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        File config = File.createTempFile("remoteconfig", ".properties");
        config.deleteOnExit();
        try (FileWriter w = new FileWriter(config)) {
            w.write("ws_base_url=http://127.0.0.1:" + server.getAddress().getPort() + "/ws\n");
        }
        System.setProperty("calterel.remoteconfig", config.getPath());
        app = RuntimeEnvironment.getApplication();
        AppConfiguration.setDataPath(app);
        calteRelAppBase.setCacheExpirationWS(-1);
    }

    @After
    public void stopWebService() {
        server.stop(0);
        System.clearProperty("calterel.remoteconfig");
    }

    private WSManager wsManager() {
        result = null;
        error = null;
        return new WSManager(app, new WSManager.WSManagerListener() {
            @Override
            public void onWSResponse(Object r) {
                result = r;
            }

            @Override
            public void onWSError(Exception e) {
                // A null exception is replaced so that awaitAnswer, which stops only on a non-null
                // error or result, still sees the failure.
                error = e != null ? e : new Exception("no result");
            }

            @Override
            public void onWSConnectionError() {
                error = new Exception("no connection");
            }
        });
    }

    private void awaitAnswer() throws InterruptedException {
        // Runs up to 500 rounds of idling the main looper and sleeping 10 ms, about 5 s of real
        // time, and stops as soon as result or error is set. It never fails by itself; the
        // caller's assertions report a timeout.
        for (int i = 0; i < 500 && result == null && error == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static String md5(String s) throws Exception {
        // BigInteger drops the digest's leading zeros, so the hex is left-padded to 32 digits: a
        // digest whose first byte is 0x0a gives 31 digits and gets one 0 in front.
        String hex = new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes())).toString(16);
        while (hex.length() < 32) hex = "0" + hex;
        return hex;
    }

    @Test
    public void forecastOfAPlaceIsFetchedParsedAndRemembered() throws Exception {
        wsManager().getForecast(42, 0);
        awaitAnswer();

        Meteo meteo = (Meteo) result;
        assertNotNull(String.valueOf(error), meteo);
        assertEquals("Roma", meteo.getLocalita().get("nome"));
        assertEquals("12.5°", meteo.getSituazione().get("temperatura"));
        assertFalse(meteo.isServedFromStaleCache());

        // The day of the month with two digits, so on day 5 the x parameter hashes
        // situationAndForecast-mobileApp-05.
        String day = String.format("%02d", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        // The parameters arrive sorted by name, with id=42 from the call, lang=ita,
        // method=situationAndForecast and v=5.4.
        assertEquals("force_3h=0&id=42&lang=ita&method=situationAndForecast&type=0&v=5.4&x="
                + md5("situationAndForecast-mobileApp-" + day), queries.get(0));
        // A successful fetch also records the place in the Chronology preference, as JSON holding
        // its lid and name.
        String chronology = PreferenceManager.getDefaultSharedPreferences(app).getString("Chronology", "");
        assertTrue(chronology, chronology.contains("\"lid\":\"42\"") && chronology.contains("Roma"));
    }

    @Test
    public void freshCacheIsServedAndTheAnswersLifetimeDecidesWhenToDownload() throws Exception {
        wsManager().getForecast(42, 0);
        awaitAnswer();
        wsManager().getForecast(42, 0);
        awaitAnswer();
        assertNotNull(result);
        assertEquals("default lifetime: second call served from the cache", 1, queries.size());

        // A cacheTimeExpiration on the root element overrides the default lifetime; with 0, a
        // cached answer is never fresh.
        answer = ROMA.replace("<calteRel>", "<calteRel cacheTimeExpiration='0'>");
        wsManager().getForecast(42, 0, false, false, true);
        awaitAnswer();
        wsManager().getForecast(42, 0);
        awaitAnswer();
        assertNotNull(result);
        // Query 1 comes from the first call. Query 2 comes from the five-argument call with its
        // last flag true, which downloads despite the fresh cache. Query 3 comes from the plain
        // call, because lifetime 0 left no fresh cache.
        assertEquals("lifetime 0: every call downloads", 3, queries.size());
    }

    @Test
    public void failedOrInvalidDownloadFallsBackToTheStaleCache() throws Exception {
        wsManager().getForecast(42, 0);
        awaitAnswer();

        // return='0' with an errore element is an answer the client rejects as invalid, even
        // though the HTTP status is 200.
        answer = "<calteRel return='0'><errore>overload</errore></calteRel>";
        wsManager().getForecast(42, 0, false, false, true);
        awaitAnswer();
        Meteo meteo = (Meteo) result;
        assertNotNull(String.valueOf(error), meteo);
        // The forced download gave no valid answer, so the earlier cached Roma forecast is served
        // and flagged as stale.
        assertTrue(meteo.isServedFromStaleCache());
        assertEquals("invalid answers never replace the cache", "Roma", meteo.getLocalita().get("nome"));

        status = 500;
        answer = "<html>error</html>";
        wsManager().getForecast(42, 0, false, false, true);
        awaitAnswer();
        assertTrue(((Meteo) result).isServedFromStaleCache());
        // One query for the first fetch, then three for each failed forced download: the client
        // tries three times before falling back.
        assertEquals(1 + 3 + 3, queries.size());
    }

    @Test
    public void nearestPlaceComesFromThePlacesDatabase() {
        // the app's places database, as made at its start
        android.location.Location nearMilan = new android.location.Location("test");
        nearMilan.setLatitude(45.4);
        nearMilan.setLongitude(9.1);
        assertEquals("Milano", WSManager.getNearestLocation(app, nearMilan).get("nome"));
        android.location.Location nearRome = new android.location.Location("test");
        nearRome.setLatitude(41.8);
        nearRome.setLongitude(12.6);
        assertEquals("42", WSManager.getNearestLocation(app, nearRome).get("id"));
    }

    @Test
    public void failedDownloadWithoutCacheReportsAnError() throws Exception {
        status = 500;
        answer = "<html>error</html>";
        // Lid 7 was never fetched, so there is no cache to fall back to, and the listener gets an
        // error with no result.
        wsManager().getForecast(7, 0);
        awaitAnswer();
        assertNotNull(error);
        assertEquals(null, result);
    }
}
