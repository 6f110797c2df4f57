/*
 * Starts a WeatherServer for each test, initializes FirebaseRemoteConfigManager and clears
 * PushApiManager's singleton so push requests reach that server. The test then drives PushManager
 * and PushTopicManager. Through await it waits for each endpoint (push/alive,
 * push/subscriptionEvent, push/notificationEvent) to have received exactly one request before
 * checking that request's JSON.
 */
package com.calterel.android.calterel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.calterel.android.calterel.manager.retrofit.PushApiManager;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.weather.WeatherServer;

/**
 * Push registration: the device's token and its topics reach the push service, then the app's events.
 */
@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private WeatherServer server;

    @Before
    public void start() throws Exception {
        server = new WeatherServer(tmp.newFolder("data")).start().useAsRemoteConfig(tmp.newFile("remoteconfig.properties"), null);
        FirebaseRemoteConfigManager.getInstance().init(app);
        // PushApiManager reads its base URL once, when first created: this test's server needs a new one.
        Field instance = PushApiManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Granted before any test step, so PushManager.initialize runs with the notification
        // permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stop() {
        server.stop();
        // Clears the property naming this test's configuration file, so it does not carry over
        // into other tests.
        System.clearProperty("calterel.remoteconfig");
    }

    /**
     * Polls the condition up to 300 times. Each round advances the main looper by 50 ms of virtual
     * time so posted callbacks run, then sleeps 20 ms of real time so network threads can
     * progress. That is about 6 s of real sleep at most, after which it fails with its message.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    @Test
    public void tokenTopicsAndEventsReachThePushService() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notification_news_enabled", true).apply();
        // The news switch is on and topics are synced before initialize, so the first alive
        // request must already list the news topic.
        PushTopicManager.syncSubscriptions(app);

        PushManager.initialize(app);
        await(() -> server.received("push/alive").size() == 1);
        JsonObject alive = server.received("push/alive").get(0);
        // The token sent must be the one FirebaseMessaging reports to the app.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), alive.get("push_token").getAsString());
        assertTrue(alive.toString(), alive.getAsJsonArray("topics").toString().contains(PushTopicManager.newsTopic(app)));

        PushManager.sendEvent(app, "add_favorite");
        await(() -> server.received("push/subscriptionEvent").size() == 1);
        assertTrue(server.received("push/subscriptionEvent").get(0).toString().contains("add_favorite"));

        PushManager.sendNotificationOpened(app, "77");
        await(() -> server.received("push/notificationEvent").size() == 1);
        assertTrue(server.received("push/notificationEvent").get(0).toString().contains("77"));
    }
}
