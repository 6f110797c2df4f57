/*
 * Calls GcmJobIntentService.onHandleWork directly with intents shaped like GCM messages and reads
 * what the NotificationManager shadow recorded. The notification id equals the message's type. Its
 * content intent opens MainActivity with the gcm_notification action and the message's type and id
 * as extras. After the earthquakes setting is turned off, a type 9 message posts nothing.
 */
package com.calterel.android.calterel.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.calterel.android.calterel.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A GCM message as the GCM client hands it: shown as a notification that opens the app on it; earthquake messages
 * only while their setting is on.
 */
@RunWith(RobolectricTestRunner.class)
public class GcmJobIntentServiceTest {

    /**
     * Builds an intent with the receive action, carrying the message's type, id and text as string
     * extras.
     */
    private static Intent message(String type, String id, String text) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("type", type).putExtra("id", id).putExtra("message", text);
    }

    @Test
    public void messageIsShownAndItsTapOpensTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        GcmJobIntentService service = Robolectric.buildService(GcmJobIntentService.class).create().get();

        service.onHandleWork(message("3", "55", "Allerta meteo a Roma"));
        // The message of type "3" is posted under notification id 3.
        Notification shown = shadowOf(manager).getNotification(3);
        assertEquals("Allerta meteo a Roma", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent opened = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("gcm_notification", opened.getAction());
        // The type and id come back as not_type and not_id, so the app can open the matching
        // content.
        assertEquals("3", opened.getStringExtra("not_type"));
        assertEquals("55", opened.getStringExtra("not_id"));

        // apply() writes to the in-memory preferences at once, so the next call already sees the
        // setting off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notification_earthquakes_enabled", false).apply();
        service.onHandleWork(message("9", "56", "Terremoto"));
        assertNull(shadowOf(manager).getNotification(9));
    }
}
