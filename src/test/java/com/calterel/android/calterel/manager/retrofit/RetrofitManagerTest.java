/*
 * Runs the snow, radar, air-quality and webcam calls against a loopback HttpServer that each test
 * starts on a free port. The server answers every path from the files map and records in seen the
 * Authorization header of each request, plus the body of each POST. startServices writes a
 * temporary properties file that points every service URL and credential at that server. It passes
 * the file's path to FirebaseRemoteConfigManager through the calterel.remoteconfig system property
 * before init, so the managers read these URLs. Result gathers each callback and blocks until
 * onComplete, so the assertions run only after the call has ended.
 */
package com.calterel.android.calterel.manager.retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.model.radar.RadarMetadata;
import com.calterel.android.calterel.model.snow.Skiinfo;
import com.calterel.android.calterel.model.snow.SkiinfoReport;
import com.calterel.android.calterel.model.webcam.Webcam;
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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The snow provider, radar config, air-quality check and webcam calls against services on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class RetrofitManagerTest {

    private HttpServer server;
    /** path -> body served (404 when absent) */
    private final Map<String, String> files = new ConcurrentHashMap<>();
    /**
     * Maps a path to the Authorization header of the latest request for it, kept as text. A POST
     * body is stored under the path plus "#body".
     */
    private final Map<String, String> seen = new ConcurrentHashMap<>();

    @Before
    public void startServices() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the base URL. A
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // String.valueOf stores a missing header as the text "null". ConcurrentHashMap rejects
            // null values, so without it a request with no header would fail inside the handler.
            seen.put(path, String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            if (exchange.getRequestMethod().equals("POST")) {
                // The body is read before the response is sent, so the POST content is in seen by
                // the time the client's callback runs.
                seen.put(path + "#body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            String body = files.get(path);
            // An unknown path still gets the body "{}", but with status 404. For example,
            // /snow/regions/molise reaches the client as an error, not as an empty report.
            byte[] bytes = (body != null ? body : "{}").getBytes(StandardCharsets.UTF_8);
            // An empty stored body has length 0, which HttpServer treats as a chunked reply;
            // closing the stream at the end of the try block ends it.
            exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        File config = File.createTempFile("remoteconfig", ".properties");
        config.deleteOnExit();
        try (FileWriter w = new FileWriter(config)) {
            w.write("snow_provider_url=" + base + "/snow\nsnow_provider_token=snowtoken\n"
                    + "radar_v2_enabled=true\nradar_v2_config_json_url=" + base + "/radar/v2/config.json\n"
                    + "base_auth_radar_v2_enabled=true\nbase_auth_radar_v2_username=u\nbase_auth_radar_v2_password=p\n"
                    + "webcam_api_url=" + base + "/webcam/api/\nwebcam_api_token=camtoken\n");
        }
        // The property must be set before init, which reads the service URLs and credentials from
        // it.
        System.setProperty("calterel.remoteconfig", config.getPath());
        FirebaseRemoteConfigManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServices() {
        server.stop(0);
        // Clearing the property keeps later tests from reading a config file whose server has
        // already stopped.
        System.clearProperty("calterel.remoteconfig");
    }

    /** Collects one call's outcome; the latch opens at onComplete. */
    static class Result<T> implements ApiCallback<T> {
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Lists callback names in the order they arrived, so a test can check that onComplete
         * comes last and that success and failure are exclusive.
         */
        final List<String> order = new ArrayList<>();
        T value;
        String error;

        public void success(T response) { value = response; order.add("success"); }
        public void failure(String message) { error = message; order.add("failure"); }
        public void onComplete() { order.add("complete"); done.countDown(); }

        /** Webcam API answers come on the main thread, as on a device: it runs while waiting. */
        Result<T> await() throws InterruptedException {
            // Waits at most 1000 rounds of 10 ms, about 10 seconds. Between waits it idles the
            // main looper so callbacks posted to the main thread can run and release the latch.
            for (int i = 0; i < 1000 && !done.await(10, TimeUnit.MILLISECONDS); i++) {
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            }
            assertTrue("no answer", done.getCount() == 0);
            return this;
        }
    }

    @Test
    public void snowReportsOfAResortAndOfARegion() throws Exception {
        files.put("/snow/resorts/17", "{\"resortName\":\"Roccaraso\"}");
        files.put("/snow/regions/abruzzo", "{\"123\":{\"id\":17,\"name\":\"Roccaraso\",\"regionId\":\"abruzzo\"}}");

        Result<SkiinfoReport> report = new Result<>();
        new RetrofitManager().getCombinedReportSkiinfo(17, report);
        report.await();
        assertEquals("Roccaraso", report.value.getResortName());
        // The served body has no lid, so the asserted 17 comes from the call rather than from the
        // JSON.
        assertEquals(17, report.value.getLid());
        assertEquals("Bearer snowtoken", seen.get("/snow/resorts/17"));

        Result<ArrayList<Skiinfo>> region = new Result<>();
        new RetrofitManager().getBatchReportSkiinfo("abruzzo", region);
        region.await();
        // The region answer is an object keyed by id: its key "123" becomes the meteo id and its
        // value becomes the Skiinfo map.
        assertEquals("123", region.value.get(0).getMeteoId());
        assertEquals("Roccaraso", region.value.get(0).getSkiinfoMap().getName());

        Result<ArrayList<Skiinfo>> missing = new Result<>();
        // No file is served for molise, so the 404 with "{}" must end in the parse error message.
        // The call reports failure then complete, and never success.
        new RetrofitManager().getBatchReportSkiinfo("molise", missing);
        missing.await();
        assertEquals("Data parsing error", missing.error);
        assertEquals(List.of("failure", "complete"), missing.order);
    }

    @Test
    public void radarConfigV2WithBasicAuthAndAirQualityCheck() throws Exception {
        files.put("/radar/v2/config.json", "{\"alphaRadar\":0.7,\"radarTileInfos\":[{\"timestamp\":1,\"url\":\"u\"}]}");
        Result<RadarMetadata> radar = new Result<>();
        new RetrofitManager().getRadarTiles(radar, 1);
        radar.await();
        assertEquals(0.7, radar.value.getAlphaRadar(), 0.001);
        assertEquals(1, radar.value.getRadarTileInfos().size());
        // The server sees a Basic header because base_auth_radar_v2_enabled is true, with username
        // u and password p.
        assertTrue(seen.get("/radar/v2/config.json").startsWith("Basic "));

        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        files.put("/files/air_quality/check.json", "{}");
        Result<Boolean> available = new Result<>();
        // Availability follows the status code: the served check.json gives true, and the unserved
        // none.json (404) gives false.
        new RetrofitManager().getAirQualityMapsAvailability(base + "/files/air_quality/check.json", available);
        assertTrue(available.await().value);
        Result<Boolean> absent = new Result<>();
        new RetrofitManager().getAirQualityMapsAvailability(base + "/files/air_quality/none.json", absent);
        assertFalse(absent.await().value);
    }

    @Test
    public void webcamsOfAPlaceAndAReport() throws Exception {
        files.put("/webcam/api/webcams/42", "[{\"name\":\"Colosseo\",\"sourceType\":2}]");
        Result<List<Webcam>> webcams = new Result<>();
        WebcamApiManager.getInstance().getWebcams(42, webcams);
        webcams.await();
        assertEquals("Colosseo", webcams.value.get(0).getName());
        assertEquals(2, webcams.value.get(0).getSourceType());
        assertEquals("Bearer camtoken", seen.get("/webcam/api/webcams/42"));

        // The report endpoint answers 200 with an empty body, and that still counts as success for
        // a Void result.
        files.put("/webcam/api/report", "");
        Result<Void> report = new Result<>();
        WebcamApiManager.getInstance().sendReport(42, "Roma", "a@b.it", "http://v", "d", "Ada", "nuova", report);
        report.await();
        assertEquals(List.of("success", "complete"), report.order);
        // The report goes out form-encoded, so the @ of the email reaches the server as %40.
        assertTrue(seen.get("/webcam/api/report#body").contains("email=a%40b.it"));
    }
}
