/*
 * Holds the Prebid slot IDs and the request settings shared by this app's Prebid ad requests.
 * createBannerParameters builds the banner settings, toGpid rewrites a configured slot path into
 * the single-partner form, and updateGlobalOrtbConfig publishes app-level OpenRTB data to the
 * Prebid SDK. Every member is static, so the class keeps no per-instance state. The only state it
 * changes is the Prebid SDK's global ORTB config.
 */
package com.calterel.android.calterel.adv;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.prebid.mobile.BannerParameters;
import org.prebid.mobile.Signals;
import org.prebid.mobile.TargetingParams;

/**
 * Slot ID and default configurations for Prebid requests via Magnite.
 */
public class MagniteAdUnits {
    /**
     * Sent as a single comma-separated string in the app "keywords" field of the global ORTB
     * config.
     */
    private static final String APP_KEYWORDS = "meteo,weather,calterel,previsioni,forecast,tempo,mare,webcam,vento,satellite,temperatura,neve,radar,aria";
    private static final String APP_STORE_USER_RATING = "4.0";

    /**
     * Prebid slot IDs, one per placement; these fields are public and not final.
     */
    public static String BANNER_FLOOR = "10653-imp-calterel_android-floor";
    public static String BANNER_MIDDLE = "10653-imp-calterel_android-middle1";
    public static String BANNER_MIDDLE2 = "10653-imp-calterel_android-middle2";
    public static String BANNER_MIDDLE_HOME = "10653-imp-calterel_android-middle1-home";
    public static String BANNER_MIDDLE_SWIPE = "10653-imp-calterel_android-middle1-swipe";
    public static String BANNER_MIDDLE_VIEW = "10653-imp-calterel_android-middle1-view";
    public static String INTERSTITIAL = "10653-imp-calterel_android-interstitial";
    public static String INTERSTITIAL_PARASITE = "10653-imp-calterel_android-interstitial-parasite";

    /**
     * Return {@link BannerParameters} supporting the MRAID 1-3 and OMID 1 APIs.
     */
    public static BannerParameters createBannerParameters() {
        BannerParameters bannerParameters = new BannerParameters();
        bannerParameters.setApi(AdvListFactory.listOf(
                Signals.Api.MRAID_1,
                Signals.Api.MRAID_2,
                Signals.Api.MRAID_3,
                Signals.Api.OMID_1
        ));
        return bannerParameters;
    }

    /**
     * Converte gpid da formato DFP network “/PARTNER,NETWORK/slot” a gpid Magnite “/PARTNER/slot”.
     * Esempio:
     * - in:  /1234567,123456789/calteRel_android/calteRel_android_mobile_home/bottom_desktop
     * - out: /1234567/calteRel_android/calteRel_android_mobile_home/bottom_desktop
     */
    public static String toGpid(String gpidFromConfig) {
        // A null input returns null rather than throwing.
        if (gpidFromConfig == null) return null;
        // The pattern is anchored at the start, so only a leading "/digits,digits/" segment is
        // rewritten. For example "/1234567,123456789/app/home" becomes "/1234567/app/home", while
        // "/1234567/app/home" has no comma and comes back unchanged.
        return gpidFromConfig.replaceFirst("^/(\\d+),\\d+/", "/$1/");
    }

    public static void updateGlobalOrtbConfig(Context context) {
        try {
            // Builds
            // {"app":{"content":{"url":…,"userrating":"4.0"},"keywords":…,"privacypolicy":1}} from
            // the inside out before it is serialised.
            JSONObject contentObj = new JSONObject()
                    .put("url", ContentUrlMapper.getContentUrl(context))
                    .put("userrating", APP_STORE_USER_RATING);
            JSONObject appObj = new JSONObject()
                    .put("content", contentObj)
                    .put("keywords", APP_KEYWORDS)
                    .put("privacypolicy", 1);
            JSONObject rootObj = new JSONObject().put("app", appObj);
            // Sets one SDK-wide value, so each call replaces whatever global ORTB config an
            // earlier call set.
            TargetingParams.setGlobalOrtbConfig(rootObj.toString());
        } catch (JSONException e) {
            // On a JSON error nothing is passed to Prebid, so the config from any earlier call
            // stays in effect.
            Log.e("PREBID", "Unable to build global ORTB config", e);
        }
    }

}
