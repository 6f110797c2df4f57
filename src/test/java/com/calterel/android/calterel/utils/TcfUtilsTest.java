/*
 * Builds the TCF JavaScript stub from the consent values that readTcfDataFromUmp finds in the
 * default shared preferences. With nothing stored, it reports a stub status and a null
 * gdprApplies. After the IAB TCF keys are stored, it carries the TC string, gdprApplies true, the
 * tcloaded status and the purpose consents, and it defines window.__tcfapi.
 */
package com.calterel.android.calterel.utils;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TcfUtilsTest {

    @Test
    public void pagesGetTheStoredConsent() {
        Context context = RuntimeEnvironment.getApplication();
        String before = TcfUtils.buildTcfStub(TcfUtils.readTcfDataFromUmp(context));
        assertTrue(before, before.contains("\"cmpStatus\":\"stub\"") && before.contains("\"gdprApplies\":null"));

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("IABTCF_TCString", "CPx-tc").putInt("IABTCF_gdprApplies", 1)
                .putString("IABTCF_PurposeConsents", "10").apply();
        String js = TcfUtils.buildTcfStub(TcfUtils.readTcfDataFromUmp(context));
        assertTrue(js, js.contains("\"tcString\":\"CPx-tc\"") && js.contains("\"gdprApplies\":true")
                && js.contains("\"eventStatus\":\"tcloaded\"") && js.contains("{\"1\":true,\"2\":false}")
                && js.contains("window.__tcfapi="));
    }
}
