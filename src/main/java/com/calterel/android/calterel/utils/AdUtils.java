/*
 * Builds the pieces every ad placement shares. createAdRequest returns a builder rather than a
 * built request, so callers can add their own targeting first. getAdSize and
 * getAdSizeWithMaxHeight both use the column width from getAdWidth. The two test checks read the
 * "test" targeting of the place FragmentsManager currently shows, so their answer changes with the
 * place on screen.
 */
package com.calterel.android.calterel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adv.ContentUrlMapper;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.model.Meteo;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;

/**
 * Shared pieces of the ad placements: the base Ad Manager request, the adaptive sizes, and the test switches a place's
 * ad targeting may carry ("test" marks a test location; "test" = "outbrain" also sends the placements straight to
 * Outbrain).
 */
public final class AdUtils {

    private static final String TEST_TARGETING_KEY = "test";
    private static final String OUTBRAIN_TEST = "outbrain";

    private AdUtils() {
    }

    /**
     * The request every placement starts from: the stored user id as publisher provided id (when one was saved) and
     * the content URL of the screen shown.
     */
    public static AdManagerAdRequest.Builder createAdRequest(Context context) {
        AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key gives null, and then no publisher provided id is set.
        String userUuid = prefs.getString("user_uuid", null);
        if (userUuid != null) {
            builder.setPublisherProvidedId(userUuid);
        }
        // ContentUrlMapper writes the content URL into this same builder.
        ContentUrlMapper.setContentUrl(builder, context);
        return builder;
    }

    /**
     * An inline adaptive size as wide as the ad column (the screen less the tablet's third pane), at most
     * heightRatio times as high as it is wide.
     */
    public static AdSize getAdSize(Context context, float heightRatio) {
        int width = getAdWidth(context);
        // The height cap is the width times the ratio, truncated: a 360dp column with ratio 1.2
        // allows at most 432dp.
        return AdSize.getInlineAdaptiveBannerAdSize(width, (int) (width * heightRatio));
    }

    /** An inline adaptive size as wide as the ad column, at most maxHeight dp high. */
    public static AdSize getAdSizeWithMaxHeight(Context context, int maxHeight) {
        return AdSize.getInlineAdaptiveBannerAdSize(getAdWidth(context), maxHeight);
    }

    private static int getAdWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels over density gives dp, the unit the adaptive size takes: 1080 px at density 3.0
        // is 360dp.
        int width = (int) (metrics.widthPixels / metrics.density);
        if (context.getResources().getBoolean(R.bool.isTablet)) {
            width -= 270; // subtract width occupied by 3rd pane
        }
        // For example, a 1280dp tablet screen leaves a 1010dp column.
        return width;
    }

    /** The place shown is one the ad servers treat as a test location. */
    public static boolean isTestLocation() {
        return getTestTargeting() != null;
    }

    /** The place shown asks for the Outbrain placements only. */
    public static boolean isOutbrainTest() {
        return OUTBRAIN_TEST.equals(getTestTargeting());
    }

    private static String getTestTargeting() {
        FragmentsManager fragmentsManager = FragmentsManager.getInstance();
        // With no FragmentsManager instance or no current place, there is no test targeting.
        Meteo meteo = fragmentsManager != null ? fragmentsManager.getCurrentMeteoInfo() : null;
        if (meteo == null || meteo.getAdvTargeting() == null) {
            return null;
        }
        Object value = meteo.getAdvTargeting().get(TEST_TARGETING_KEY);
        // Any value makes the place a test location, not only "true"; toString lets non-string
        // values be compared with OUTBRAIN_TEST.
        return value != null ? value.toString() : null;
    }
}
