package com.calterel.android.calterel.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.calterel.android.calterel.MainActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingServiceTest {

    @Test
    public void pushMessageIsShownAndOpensTheLandingPage() {
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        service.onMessageReceived(new RemoteMessage(new HashMap<>(), null));
        assertTrue("data-only messages show nothing", shadowOf(manager).getAllNotifications().isEmpty());

        Map<String, String> data = new HashMap<>();
        data.put("landing_url", "https://127.0.0.1/news/1");
        data.put("notification_id", "77");
        service.onMessageReceived(new RemoteMessage(data, new RemoteMessage.Notification("Allerta", "Temporali in arrivo", null, null)));

        Notification shown = shadowOf(manager).getNotification(0);
        assertEquals("Allerta", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Temporali in arrivo", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("fcm_fallback_notification_channel", shown.getChannelId());
        Intent opened = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://127.0.0.1/news/1", opened.getStringExtra("notification_landing_url"));
        assertEquals("77", opened.getStringExtra("notification_id"));
    }
}
