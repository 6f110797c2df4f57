/*
 * Calls FirebaseMessagingService.onMessageReceived directly and reads what it posts from
 * Robolectric's shadow NotificationManager. The first test checks the notification's title, text,
 * channel and tap intent. The second feeds that tap intent to MainActivity, which must open
 * NewsDetailActivity on the landing URL and report the opening to a WeatherServer that also
 * supplies the remote configuration.
 */
package com.calterel.android.calterel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.NewsDetailActivity;
import com.calterel.android.calterel.manager.retrofit.PushApiManager;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import standin.weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pushMessageIsShownAndOpensTheLandingPage() {
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        service.onMessageReceived(new RemoteMessage(new HashMap<>(), null));
        assertTrue("data-only messages show nothing", shadowOf(manager).getAllNotifications().isEmpty());

        Map<String, String> data = new HashMap<>();
        data.put("landing_url", "https://127.0.0.1/news/1");
        data.put("notification_id", "77");
        // Title and body come from the notification payload, while landing_url and notification_id
        // travel in the data map.
        service.onMessageReceived(new RemoteMessage(data, new RemoteMessage.Notification("Allerta", "Temporali in arrivo", null, null)));

        Notification shown = shadowOf(manager).getNotification(0);
        assertEquals("Allerta", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Temporali in arrivo", shown.extras.getString(Notification.EXTRA_TEXT));
        // The test expects this fixed channel id for a payload that sets only a title and a body.
        assertEquals("fcm_fallback_notification_channel", shown.getChannelId());
        Intent opened = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The data key landing_url is copied into the intent as notification_landing_url, while
        // notification_id keeps its name; these extras are all MainActivity gets when the
        // notification is tapped.
        assertEquals("https://127.0.0.1/news/1", opened.getStringExtra("notification_landing_url"));
        assertEquals("77", opened.getStringExtra("notification_id"));
    }

    /** The tap opens the app, which opens the landing page and tells the push service the notification was opened. */
    @Test
    public void tapOpensTheLandingAndReportsTheOpening() throws Exception {
        WeatherServer server = new WeatherServer(tmp.newFolder("data")).start().useAsRemoteConfig(tmp.newFile("remoteconfig.properties"), null);
        try {
            FirebaseRemoteConfigManager.getInstance().init(RuntimeEnvironment.getApplication());
            Field instance = PushApiManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // Clearing the static mInstance makes the next PushApiManager instance be built anew,
            // so it reads the base URL of this test's server.
            instance.set(null, null);
            FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
            Map<String, String> data = new HashMap<>();
            data.put("landing_url", "https://127.0.0.1/news/1");
            data.put("notification_id", "78");
            service.onMessageReceived(new RemoteMessage(data, new RemoteMessage.Notification("Allerta", "Neve", null, null)));
            NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            // The intent saved in the notification's PendingIntent is the one a tap would start;
            // it launches MainActivity below.
            Intent tap = shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent();

            MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
            Intent landing = shadowOf(main).getNextStartedActivity();
            assertEquals(NewsDetailActivity.class.getName(), landing.getComponent().getClassName());
            assertEquals("https://127.0.0.1/news/1", landing.getStringExtra(NewsDetailActivity.STANDARD_URL));
            // The opening is reported asynchronously: each round idles the main looper by 50 ms of
            // virtual time and sleeps 20 ms of real time, for up to 200 rounds (about 4 s of real
            // sleep), until the server has received a push/notificationEvent.
            for (int i = 0; i < 200 && server.received("push/notificationEvent").isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
            assertTrue(server.received("push/notificationEvent").get(0).toString().contains("78"));
        } finally {
            server.stop();
            System.clearProperty("calterel.remoteconfig");
        }
    }
}
