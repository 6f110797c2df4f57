/*
 * Exercises MainActivity while limited mode is on, and the consent flow that ends or starts it.
 * serve resets host.AppState and writes one place. It then starts the server as remote config with
 * accetta_o_paghi_enabled on and a fixed cmp_all_consent_string, and sets the consent answer to
 * accept all. The first test sends two screen requests: one passes, and the other is held behind
 * an intro dialog whose continue button runs consent and ends limited mode. The second refuses
 * consent and chooses to continue without the Extras.
 */
package com.calterel.android.calterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.calterel.android.calterel.manager.LimitedModeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import standin.ump.ConsentAnswer;
import standin.weather.DataFolder;
import standin.weather.WeatherServer;

/** Limited mode and the consent offered again from it, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityConsentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WeatherServer server;

    @Before
    public void serve() throws Exception {
        // Reset before anything else, so state left in the process by an earlier test does not
        // carry over.
        host.AppState.reset();
        DataFolder data = new DataFolder(tmp.newFolder("data"));
        data.place(1001, "Valcolle", 0, 45.1, 9.2)
                .situation(Map.of("simbolo", "1", "temperatura", "18", "temperaturaF", "64"))
                .day(Map.of("data", "14/12/2026", "min", "4°", "max", "12°", "simbolo", "1"))
                .save();
        server = new WeatherServer(data.root).start().useAsRemoteConfig(tmp.newFile("remoteconfig.properties"),
                Map.of("accetta_o_paghi_enabled", "true", "cmp_all_consent_string", "11111111111"));
        // Every test starts with the consent form accepting all; the second test changes this and
        // restores it in its finally block.
        ConsentAnswer.set(ConsentAnswer.CONSENT_ALL);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void limitedModeLetsOnlyItsScreensThroughUntilConsentIsGiven() {
        Context context = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Limited mode is set directly through LimitedModeManager, after the activity is set up.
        LimitedModeManager.setActive(context, true);

        main.startActivity(new Intent(main, CustomizeHomeActivity.class));
        // CustomizeHomeActivity is let through even in limited mode.
        assertEquals(CustomizeHomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.startActivity(new Intent(main, NotificationsSettingsActivity.class));
        // No started activity means the request was held back; the intro dialog is shown instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        Dialog intro = ShadowDialog.getLatestDialog();
        assertNotNull(intro.findViewById(R.id.continue_button));

        // continue: the consent form (the stand-in consents to all) and limited mode ends
        intro.findViewById(R.id.continue_button).performClick();
        // Idling runs the consent work posted to the main looper before the stored values are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The stored purpose consents equal the remote config's cmp_all_consent_string, the value
        // the accept-all answer leads to.
        assertEquals("11111111111", PreferenceManager.getDefaultSharedPreferences(context).getString("IABTCF_PurposeConsents", null));
        assertFalse(LimitedModeManager.isActive(context));

        main.startActivity(new Intent(main, NotificationsSettingsActivity.class));
        // The same request that was held back now starts the screen, since limited mode has ended.
        assertEquals(NotificationsSettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Consent refused: the Extras are offered; going on without them turns limited mode on. */
    @Test
    public void refusedConsentOffersTheExtrasThenLimitedMode() {
        Context context = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConsentAnswer.set(ConsentAnswer.REJECT_ALL);
        try {
            // Consent is asked for directly on the activity, with the reject-all answer already
            // set.
            main.handleCMPConsent(true, false);
            shadowOf(Looper.getMainLooper()).idle();
            // After refusal the stored purpose consents differ from the config's accept-all
            // string.
            assertEquals("00000000000", PreferenceManager.getDefaultSharedPreferences(context).getString("IABTCF_PurposeConsents", null));
            Dialog extras = ShadowDialog.getLatestDialog();
            extras.findViewById(R.id.continue_limited_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(LimitedModeManager.isActive(context));
        } finally {
            // Restored in finally so a failed assertion cannot leave reject-all or limited mode
            // set for later tests.
            ConsentAnswer.set(ConsentAnswer.CONSENT_ALL);
            LimitedModeManager.setActive(context, false);
        }
    }
}
