/*
 * Checks that the web service base URL and version are read from the properties file named by the
 * calterel.remoteconfig system property, and that dev mode in the default shared preferences
 * overrides both. The @After clears the property so later tests do not see this file.
 */
package com.calterel.android.calterel.config;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class AppConfigurationTest {

    @After
    public void noServedConfig() {
        System.clearProperty("calterel.remoteconfig");
    }

    @Test
    public void webServiceAddressComesFromRemoteConfigUnlessInDevMode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A real temporary file, removed when the JVM exits.
        File served = File.createTempFile("remoteconfig", ".properties");
        served.deleteOnExit();
        try (FileWriter w = new FileWriter(served)) {
            w.write("ws_base_url=http://127.0.0.1:8080/ws\n");
        }
        System.setProperty("calterel.remoteconfig", served.getPath());

        // The served URL comes back with "?" appended; the file has no version key, so 5.4 is the
        // value used when none is served.
        assertEquals("http://127.0.0.1:8080/ws?", AppConfiguration.getWsBaseUrl(context));
        assertEquals("5.4", AppConfiguration.getWsVersion(context));

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(DevConstants.PREF_DEV_MODE, true)
                .putString(DevConstants.PREF_DEV_WS_VERSION, "9.9").apply();
        // With dev mode on, the DevConstants URL, also with "?" appended, replaces the served one,
        // and the dev version preference replaces 5.4.
        assertEquals(DevConstants.WS_BASE_URL + "?", AppConfiguration.getWsBaseUrl(context));
        assertEquals("9.9", AppConfiguration.getWsVersion(context));
    }
}
