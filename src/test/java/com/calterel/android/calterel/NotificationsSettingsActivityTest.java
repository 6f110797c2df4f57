/*
 * Checks the notification settings screen against an empty data folder and a remote config with no
 * extra keys. Picking a place for tomorrow's forecast goes through the search screen. The test
 * returns the search result itself with receiveResult instead of running SearchHomeActivity. It
 * then checks the added row, the tomorrow switch, the push topic and the stored lid set. Turning
 * on "disable all" must undo all four.
 */
package com.calterel.android.calterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.calterel.android.calterel.manager.PushTopicManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.Map;

import standin.weather.DataFolder;
import standin.weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationsSettingsActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WeatherServer server;

    @Before
    public void serve() throws Exception {
        // The data folder is left empty; the screen only needs the server as its remote config.
        server = new WeatherServer(new DataFolder(tmp.newFolder("data")).root).start()
                .useAsRemoteConfig(tmp.newFile("remoteconfig.properties"), Map.of());
    }

    @After
    public void stop() {
        server.stop();
    }

    /** A place picked through the search turns tomorrow's forecasts on and subscribes its topic; "disable all" drops it. */
    @Test
    public void placePickedForTomorrowIsSubscribedUntilAllIsDisabled() {
        NotificationsSettingsActivity settings = Robolectric.buildActivity(NotificationsSettingsActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // The topic for lid 1001 is computed up front so it can be checked both after the pick and
        // after disabling.
        String topic = PushTopicManager.weatherLocationTopic(settings, 1001);
        assertEquals("Previsioni di domani", ((TextView) settings.findViewById(R.id.switch_tomorrow)).getText().toString());
        assertEquals("Disattiva tutte", ((TextView) settings.findViewById(R.id.switch_disable_all)).getText().toString());

        settings.findViewById(R.id.search_tomorrow).performClick();
        // Takes the for-result intent off the queue; receiveResult below answers it as if the
        // search had finished with RESULT_OK.
        ShadowActivity.IntentForResult toSearch = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(SearchHomeActivity.class.getName(), toSearch.intent.getComponent().getClassName());
        // The search is started with from_notification_settings set to true.
        assertTrue(toSearch.intent.getBooleanExtra("from_notification_settings", false));
        shadowOf(settings).receiveResult(toSearch.intent, Activity.RESULT_OK,
                new Intent().putExtra("place_id", 1001).putExtra("place_name", "Valcolle"));

        LinearLayout rows = settings.findViewById(R.id.locations_tomorrow_container);
        // The new row is expected last in the container, after any rows already there.
        assertEquals("Valcolle", ((TextView) rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.location_name)).getText().toString());
        assertTrue(((SwitchCompat) settings.findViewById(R.id.switch_tomorrow)).isChecked());
        assertTrue(PushTopicManager.currentTopics(settings).contains(topic));
        // The lid is stored as a string, so the int 1001 shows up as the set {"1001"}.
        assertEquals(Collections.singleton("1001"), prefs.getStringSet("push_subscribed_weather_location_lids", null));

        ((SwitchCompat) settings.findViewById(R.id.switch_disable_all)).setChecked(true);
        // CompoundButton runs its listener inside setChecked, so these reads see the change
        // without idling the looper.
        assertFalse(prefs.getBoolean("notification_enabled", true));
        assertFalse(((SwitchCompat) settings.findViewById(R.id.switch_tomorrow)).isChecked());
        assertFalse(PushTopicManager.currentTopics(settings).contains(topic));
        // The lid set is kept as an empty set rather than removed, so getStringSet does not return
        // the null default.
        assertTrue(prefs.getStringSet("push_subscribed_weather_location_lids", null).isEmpty());
    }
}
