/*
 * Runs the whole widget flow. Before each test the app state is reset, a weather server is started
 * through WidgetTestSupport, and the last visited place is set to 42. The test places an
 * extra-large widget, opens ConfigurationActivity for its id, answers the place search with Roma,
 * picks 30 minutes and saves. It then waits until the widget shows Roma, clicks it to start
 * MainActivity, and waits until the home shows Roma after the last visited place has changed to
 * 99. shows and city search views for that text.
 */
package com.calterel.android.calterel.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;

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

/**
 * Adding a widget: its configuration screen picks a place, and the widget then shows that place's weather from the
 * weather service and opens the app on it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private WeatherServer server;

    @Before
    public void start() throws Exception {
        host.AppState.reset();
        // The weather server has to run before any widget update, since the widget reads the
        // place's weather from it.
        server = WidgetTestSupport.startWeather(app, tmp);
        app.getSharedPreferences("last_locality_visited", Context.MODE_PRIVATE).edit().putInt("lid", 42).apply();
    }

    @After
    public void stop() {
        server.stop();
        // Clears the property, so later tests start without a calterel.remoteconfig path.
        System.clearProperty("calterel.remoteconfig");
    }

    @Test
    public void configuredWidgetShowsThePlaceAndOpensTheAppOnIt() throws Exception {
        // place returns the id of the new widget, which the configuration screen then gets as its
        // extra.
        int id = WidgetTestSupport.place(app, ExtraLargeAppWidgetProvider.class, R.layout.widget_extralarge);

        Activity screen = Robolectric.buildActivity(ConfigurationActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        WidgetTestSupport.bind(screen, id, ExtraLargeAppWidgetProvider.class, R.layout.widget_extralarge);
        // the choices read as words; on the default dark theme the save button's text is white on its dark fill
        assertEquals("Blu", ((TextView) screen.findViewById(R.id.widget_config_background_color_blue)).getText().toString());
        assertEquals("30 min", ((TextView) screen.findViewById(R.id.widget_config_frequency_30m)).getText().toString());
        TextView save = screen.findViewById(R.id.widget_config_save);
        assertEquals("Salva", save.getText().toString());
        assertEquals(Color.WHITE, save.getCurrentTextColor());
        screen.findViewById(R.id.widget_config_location_specific_radio).performClick();
        Intent search = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Answers the place search started by the radio button, as if Roma, id 42 of type 0, had
        // been picked.
        shadowOf(screen).receiveResult(search, Activity.RESULT_OK,
                new Intent().putExtra("place_id", 42).putExtra("place_name", "Roma").putExtra("place_type", 0));
        screen.findViewById(R.id.widget_config_frequency_30m).performClick();
        screen.findViewById(R.id.widget_config_save).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Saving stores the 30-minute choice for this widget id.
        assertEquals(30, WidgetUpdateSettings.getFrequencyMinutes(app, id));
        // The widget is updated after the screen closes, so the test polls until the widget's city
        // text reads Roma.
        WidgetTestSupport.await(() -> "Roma".contentEquals(city(id)));
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);

        widget.findViewById(R.id.widget).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The click passes the widget's place as widget_place_id, and MainActivity is then built
        // from that intent.
        assertEquals(42, opened.getIntExtra("widget_place_id", 0));

        // the last place visited is another one: the home shows Roma through the widget's extras only
        app.getSharedPreferences("last_locality_visited", Context.MODE_PRIVATE).edit().putInt("lid", 99).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        WidgetTestSupport.await(() -> shows(main.getWindow().getDecorView(), "Roma"));
    }

    /**
     * Searches the view tree depth first for a shown TextView whose trimmed text equals the given
     * text. Hidden views do not count.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString().trim())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private CharSequence city(int id) {
        // the launcher shows the layout of the widget's size: the smallest here
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        // Tries the micro city id first, then the mini one. It returns an empty string when the
        // widget has no view yet or neither id exists, so the wait keeps polling.
        for (int cityId : new int[]{R.id.cityWidgetMicro, R.id.cityWidgetMini}) {
            TextView city = widget != null ? widget.findViewById(cityId) : null;
            if (city != null) {
                return city.getText();
            }
        }
        return "";
    }
}
