/*
 * Runs a JDK HttpServer on a free loopback port as the log service and points LogApiManager at it
 * through a remote-config properties file named by the calterel.remoteconfig system property. The
 * test writes a log file under the app's files directory, uploads it with sendLog and waits on a
 * CountDownLatch for the callback: first against a 200 answer, then against a 500.
 */
package com.calterel.android.calterel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LogApiManagerTest {

    private HttpServer server;
    /**
     * Volatile because the handler reads it on the server's thread while the test thread changes
     * it between uploads.
     */
    private volatile int status = 200;
    private volatile String received = "";

    @Before
    public void startLogService() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/logs/uploadLog", exchange -> {
            received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The same body is sent whatever the status; with 500 the test expects onError with
            // Data parsing error instead of this uniqueId.
            byte[] body = "{\"uniqueId\":\"LOG-7\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        File config = File.createTempFile("remoteconfig", ".properties");
        config.deleteOnExit();
        try (FileWriter w = new FileWriter(config)) {
            // The base URL ends in /logs/, and sendLog reaches the handler above only by appending
            // uploadLog to it.
            w.write("log_api_base_url=http://127.0.0.1:" + server.getAddress().getPort() + "/logs/\n");
        }
        System.setProperty("calterel.remoteconfig", config.getPath());
    }

    @After
    public void stop() {
        server.stop(0);
        System.clearProperty("calterel.remoteconfig");
    }

    @Test
    public void logIsUploadedAndItsIdReturned() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getLogFile returns null while logs/calterel.log does not exist under the files
        // directory, and returns that file once it does.
        assertNull("no log yet", LogApiManager.getLogFile(app));
        File log = new File(app.getFilesDir(), "logs/calterel.log");
        log.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(log)) {
            w.write("2025-03-05 10:00:00 INFO --> GET http://127.0.0.1/ws\n");
        }
        File logFile = LogApiManager.getLogFile(app);

        // A one-element array, so the anonymous callbacks can store the outcome in a local that
        // the test reads afterwards.
        String[] outcome = new String[1];
        CountDownLatch done = new CountDownLatch(1);
        LogApiManager.SendLogCallback callback = new LogApiManager.SendLogCallback() {
            @Override
            public void onSuccess(String uniqueId) {
                outcome[0] = "id " + uniqueId;
                done.countDown();
            }

            @Override
            public void onError(String message) {
                outcome[0] = "error " + message;
                done.countDown();
            }
        };
        LogApiManager.getInstance().sendLog(logFile, callback);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("id LOG-7", outcome[0]);
        // The body is multipart form data: a deviceSystemName field containing Android and the log
        // attached as calterel.log with its contents. received is printed if the check fails.
        assertTrue(received, received.contains("name=\"deviceSystemName\"") && received.contains("Android")
                && received.contains("filename=\"calterel.log\"") && received.contains("GET http://127.0.0.1/ws"));

        status = 500;
        CountDownLatch failed = new CountDownLatch(1);
        LogApiManager.getInstance().sendLog(logFile, new LogApiManager.SendLogCallback() {
            @Override
            public void onSuccess(String uniqueId) {
                outcome[0] = "id " + uniqueId;
                failed.countDown();
            }

            @Override
            public void onError(String message) {
                outcome[0] = "error " + message;
                failed.countDown();
            }
        });
        assertTrue(failed.await(10, TimeUnit.SECONDS));
        assertEquals("error Data parsing error", outcome[0]);
    }
}
