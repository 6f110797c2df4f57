/*
 * Checks the customize-home screen and its effect on the home. Each test resets the app state and
 * serves an empty data folder with an empty remote config. The first turns off the tab bar and the
 * first widget, closes the screen and checks the saved preferences and the home's tab bar. The
 * second checks where the extras button leads without and then with a purchase injected into the
 * billing client. It clears that purchase in a finally block so later tests start unpaid.
 */
package com.calterel.android.calterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.calterel.android.calterel.fragment.ExtrasFragment;
import com.calterel.android.calterel.fragment.ExtrasListFragment;
import com.calterel.android.calterel.manager.BillingManager;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.model.HomeWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.Map;

import standin.weather.DataFolder;
import standin.weather.WeatherServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomizeHomeActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WeatherServer server;

    @Before
    public void serve() throws Exception {
        host.AppState.reset();
        // Both tests run against an empty data folder with an empty remote config.
        server = new WeatherServer(new DataFolder(tmp.newFolder("data")).root).start()
                .useAsRemoteConfig(tmp.newFile("remoteconfig.properties"), Map.of());
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The first widget turned off and the tab bar switched off: both saved when leaving; the home's tab bar hides. */
    @Test
    public void widgetTurnedOffAndTabBarHiddenAreSavedAndFollowed() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Default widgets are written first, with the radar enabled.
        HomeWidget.initDefaultWidgets(context);
        assertTrue(HomeWidget.isWidgetEnabled(context, HomeWidget.RADAR));

        ActivityController<CustomizeHomeActivity> controller = Robolectric.buildActivity(CustomizeHomeActivity.class).setup();
        CustomizeHomeActivity customize = controller.get();
        SwitchCompat tabBar = customize.findViewById(R.id.customize_tab_bar_switch);
        assertEquals("Barra delle schede", tabBar.getText().toString());
        assertTrue(tabBar.isChecked());
        tabBar.setChecked(false);

        RecyclerView list = customize.findViewById(R.id.enabled_widget_recycler_view);
        // Measuring and laying out the list makes it create its rows; without this getChildAt(0)
        // has no row to click.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        shadowOf(Looper.getMainLooper()).idle();
        // The first row's icon is the radar, and clicking it turns that widget off.
        list.getChildAt(0).findViewById(R.id.customize_widget_icon).performClick();

        customize.findViewById(R.id.close_btn).performClick();
        assertTrue(customize.isFinishing());
        // The changes are checked only after pause and an idle, when the screen has saved them.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(prefs.getBoolean("tab_bar_enabled_v2", true));
        assertTrue(prefs.getBoolean("customize_widget_has_changes", false));
        assertFalse(HomeWidget.isWidgetEnabled(context, HomeWidget.RADAR));
        // Webcams stays on: only the first widget was turned off.
        assertTrue(HomeWidget.isWidgetEnabled(context, HomeWidget.WEBCAMS));

        // A new home reads the saved tab-bar setting and hides the tab bar.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.main_tab_bar).getVisibility());
    }

    /** Unpaid, the extras button offers the Extras; with a purchased extra subscription (set by the test) it opens them. */
    @Test
    public void extrasButtonOpensTheExtrasOnlyWithAPurchase() {
        Context context = RuntimeEnvironment.getApplication();
        HomeWidget.initDefaultWidgets(context);
        // The home is built first, since the extras button changes the content fragment through
        // FragmentsManager.
        Robolectric.buildActivity(MainActivity.class).setup();
        try {
            Robolectric.buildActivity(CustomizeHomeActivity.class).setup().get().findViewById(R.id.extra_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(ExtrasFragment.class, FragmentsManager.getInstance().getActualContentFragment().getClass());

            // An annual extra subscription in the PURCHASED state is injected, and
            // refreshPurchases makes the manager read it.
            BillingClient.setPurchasesForTest(Collections.singletonList(new Purchase(BillingClient.ProductType.SUBS,
                    Collections.singletonList(BillingManager.EXTRA_SUB_ANNUALE), Purchase.PurchaseState.PURCHASED)));
            BillingManager.getInstance(context).refreshPurchases();
            // Ads being disabled shows the manager has taken the purchase.
            assertTrue(BillingManager.getInstance(context).areAdsDisabled());
            Robolectric.buildActivity(CustomizeHomeActivity.class).setup().get().findViewById(R.id.extra_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(ExtrasListFragment.class, FragmentsManager.getInstance().getActualContentFragment().getClass());
        } finally {
            // The purchase is cleared and refreshed even when an assertion fails, so later tests
            // see an unpaid app.
            BillingClient.setPurchasesForTest(null);
            BillingManager.getInstance(context).refreshPurchases();
        }
    }
}
