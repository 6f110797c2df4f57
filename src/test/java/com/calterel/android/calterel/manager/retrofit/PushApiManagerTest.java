package com.calterel.android.calterel.manager.retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.model.push.PushApiBaseResponse;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Push registration ("alive") against a push service on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PushApiManagerTest {

    private HttpServer server;
    private final List<String> bodies = new CopyOnWriteArrayList<>();
    private final List<String> keys = new CopyOnWriteArrayList<>();
    private File config;

    @Before
    public void startPushService() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/push/v1/apps/subscriptions/alive", exchange -> {
            keys.add(exchange.getRequestHeaders().getFirst("x-api-key"));
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        serve(true);
        FirebaseRemoteConfigManager.getInstance().init(RuntimeEnvironment.getApplication());
        // the singleton keeps the base URL of the first service it met (another test's may be gone)
        java.lang.reflect.Field instance = PushApiManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Each served configuration is a new file, as the stand-in reads a file once. */
    private void serve(boolean enabled) throws Exception {
        config = File.createTempFile("remoteconfig", ".properties");
        config.deleteOnExit();
        try (FileWriter w = new FileWriter(config)) {
            w.write("push_service_enabled=" + enabled + "\npush_service_api_key=pushkey\n"
                    + "push_service_api_base_url=http://127.0.0.1:" + server.getAddress().getPort() + "/push/v1/\n");
        }
        System.clearProperty("calterel.remoteconfig");
        System.setProperty("calterel.remoteconfig", config.getPath());
    }

    @After
    public void stop() {
        server.stop(0);
        System.clearProperty("calterel.remoteconfig");
    }

    private void alive(String token) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        PushApiManager.getInstance().sendAlive(RuntimeEnvironment.getApplication(), token, new ApiCallback<PushApiBaseResponse>() {
            public void success(PushApiBaseResponse response) { }
            public void failure(String errorMessage) { }
            public void onComplete() { done.countDown(); }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void aliveRegistersTheDeviceWithItsTopicsAndOptOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notification_news_enabled", true).apply();
        alive("tok-1");

        JsonObject sent = JsonParser.parseString(bodies.get(0)).getAsJsonObject();
        assertEquals("pushkey", keys.get(0));
        assertEquals("tok-1", sent.get("push_token").getAsString());
        assertEquals(false, sent.get("optout").getAsBoolean());
        assertEquals("Android Free", sent.getAsJsonObject("application").get("name").getAsString());
        assertTrue(sent.toString(), sent.getAsJsonArray("topics").toString().contains("_news"));
        assertTrue(sent.toString(), sent.has("unique_id") && sent.get("last_latitude").isJsonNull());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notification_news_enabled", false)
                .putBoolean("notification_enabled", false).apply();
        alive("tok-1");
        JsonObject optedOut = JsonParser.parseString(bodies.get(1)).getAsJsonObject();
        assertEquals(true, optedOut.get("optout").getAsBoolean());
        assertEquals(0, optedOut.getAsJsonArray("topics").size());

        serve(false);
        alive("tok-1");
        assertEquals("push service off: nothing sent", 2, bodies.size());
    }
}
