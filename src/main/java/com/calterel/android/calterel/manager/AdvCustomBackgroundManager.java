/*
 * Requests a Google Ad Manager custom-format native ad and caches its images, click URLs and
 * tracker strings in one shared instance, which callers then read through getters. startRequest
 * stores the listener and builds targeting values from the forecast and today's launch count.
 * startDfpRequest then loads the ad. On load the cached fields are updated before both listeners
 * are called, and a no-fill error marks the campaign inactive. The same instance also holds an
 * interstitial that is shown once and then dropped.
 */
package com.calterel.android.calterel.manager;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.model.Meteo;

import java.util.Map;

public class AdvCustomBackgroundManager {

    private static final String TAG = "AdvCustomBackgroundManager";
    private static AdvCustomBackgroundManager mInstance;
    /**
     * True only when the last loaded ad carried a floor image; it is updated on every successful
     * load.
     */
    private boolean hasFooterAd = false;
    private NativeAd.Image backgroundImage;
    private NativeAd.Image primaryImage;
    private NativeAd.Image floorImage;
    private String clickUrl;
    private String clickSecondaryUrl;
    private String trackerThirdPartyClick;
    private String trackerThirdPartyImpression;
    private AdvCustomBackgroundManagerListener listener;
    private Bundle advBundle;
    /**
     * Starts true, so the campaign reads as active before any response arrives; a no-fill error or
     * resetValues clears it, and a later successful load sets it again.
     */
    private boolean isCampaignActive = true;
    private AdvCustomBackgroundManagerCampaignListener campaignListener;
    /**
     * Held until showInterstitial shows it once and drops the reference.
     */
    private InterstitialAd insterstitial = null;

    /**
     * These names are the asset keys read from the loaded custom-format ad; the click URL keys are
     * public so other code can use the same names.
     */
    private final String BACKGROUND_IMAGE = "BackgroundImage";
    private final String PRIMARY_IMAGE = "PrimaryImage";
    private final String FLOOR_IMAGE = "FloorImage";
    public static final String CLICK_URL = "ClickThroughUrl";
    public static final String CLICK_SECONDARY_URL = "ClickThroughUrlSecondary";
    private final String TRACKER_THIRD_PARTY_CLIK = "ThirdPartyClickTracker";
    private final String TRACKER_THIRD_PARTY_IMPRESSION = "ThirdPartyImpressionTracker";

    private AdvCustomBackgroundManager() {
    }

    /**
     * Creates the shared instance on the first call; every later call returns that same object, so
     * its cached ad data is visible app-wide.
     */
    public static AdvCustomBackgroundManager getInstance(){
        if (mInstance == null) {
            mInstance = new AdvCustomBackgroundManager();
        }
        return mInstance;
    }

    /**
     * Builds the key/value targeting sent with the ad request. "start" and "sfondonativeok" are
     * always present; the location and forecast keys are added only when meteo is non-null and
     * reading them does not throw.
     */
    private Bundle createDFPCustomParams(Context context, Meteo meteo) {
        Bundle bundle = new Bundle();

        bundle.putInt("start", MainActivity.getTodayLaunchCount(context));

        bundle.putInt("sfondonativeok", 1);
        if (meteo != null) {
            try {
                bundle.putString("lid", (String) meteo.getLocalita().get("lid"));
                bundle.putString("com", (String) meteo.getLocalita().get("nome"));
                bundle.putString("pid", (String) meteo.getLocalita().get("pid"));

                // The "rid" key is optional and is added only when the location map has it.
                if (meteo.getLocalita().get("rid") != null) {
                    bundle.putString("rid", (String) meteo.getLocalita().get("rid"));
                }

                if (meteo.getDaily() != null) {
                    // Reads only the first daily entry and strips the degree sign, so "12°" is
                    // sent as "12".
                    bundle.putString("tmin", ((String) ((Map) meteo.getDaily().get(0)).get("min")).replaceAll("°", ""));
                    bundle.putString("tmax", ((String) ((Map) meteo.getDaily().get(0)).get("max")).replaceAll("°", ""));
                    int previsione = Integer.parseInt((String) ((Map) meteo.getDaily().get(0)).get("simbolo"));
                    // Values of 100 or more are folded down by 100; for example "105" gives 5,
                    // while "7" stays 7.
                    if (previsione >= 100) {
                        previsione = previsione - 100;
                    }
                    bundle.putInt("previsione", previsione);
                }

                // Server-supplied targeting pairs are copied verbatim and replace any earlier key
                // with the same name, including "start".
                if (meteo.getAdvTargeting() != null && meteo.getAdvTargeting().size() > 0) {
                    for (String key : meteo.getAdvTargeting().keySet()) {
                        bundle.putString(key, (String) meteo.getAdvTargeting().get(key));
                    }
                }
            }
            catch (Exception ex){}
        }

        return bundle;
    }

    /**
     * Replaces the listener (null is allowed) and the targeting values, then sends a new request;
     * each call loads a fresh ad.
     */
    public void startRequest(final Context context, Meteo meteo, AdvCustomBackgroundManagerListener l) {
        listener = l;
        advBundle = createDFPCustomParams(context, meteo);

        startDfpRequest(context);
    }

    /**
     * Synchronized on the shared instance, so two requests never build their loaders at the same
     * time.
     */
    private synchronized void startDfpRequest(Context context) {
        AdLoader.Builder builder = new AdLoader.Builder(context,
                FirebaseRemoteConfigManager.getInstance().getAdvAdUnitSfondoNative()
                );

        AdLoader adLoader = builder.forCustomFormatAd(
                "11837748",
                nativeCustomFormatAd -> {
                    // Any successful load marks the campaign active again, even after an earlier
                    // no-fill.
                    setCampaignActive(true);

                    backgroundImage = nativeCustomFormatAd.getImage(BACKGROUND_IMAGE);
                    primaryImage = nativeCustomFormatAd.getImage(PRIMARY_IMAGE);
                    floorImage = nativeCustomFormatAd.getImage(FLOOR_IMAGE);
                    hasFooterAd = floorImage != null;

                    // The text fields are overwritten only when the new ad has them, so a missing
                    // asset leaves the value from an earlier ad in place.
                    if (nativeCustomFormatAd.getText(CLICK_URL) != null) {
                        clickUrl = nativeCustomFormatAd.getText(CLICK_URL).toString();
                    }

                    if (nativeCustomFormatAd.getText(CLICK_SECONDARY_URL) != null) {
                        clickSecondaryUrl = nativeCustomFormatAd.getText(CLICK_SECONDARY_URL).toString();
                        // An empty secondary URL is stored as null, so callers only need a null
                        // check to tell whether it exists.
                        if (clickSecondaryUrl.isEmpty()) {
                            clickSecondaryUrl = null;
                        }
                    }

                    if (nativeCustomFormatAd.getText(TRACKER_THIRD_PARTY_CLIK) != null) {
                        trackerThirdPartyClick = nativeCustomFormatAd.getText(TRACKER_THIRD_PARTY_CLIK).toString();
                    }

                    if (nativeCustomFormatAd.getText(TRACKER_THIRD_PARTY_IMPRESSION) != null) {
                        trackerThirdPartyImpression = nativeCustomFormatAd.getText(TRACKER_THIRD_PARTY_IMPRESSION).toString();
                    }

                    // Listeners run after every field is updated, so getters called inside the
                    // callbacks return the new ad's values.
                    if (listener != null) {
                        listener.onAdvCustomBackgroundLoaded(nativeCustomFormatAd);
                    }

                    if (campaignListener != null) {
                        campaignListener.onCampaignActived();
                    }
                },
                (nativeCustomFormatAd, s) -> {
                    if (listener != null) {
                        listener.onAdvCustomBackgroundClick(nativeCustomFormatAd, s);
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                        // Only a no-fill error deactivates the campaign and notifies the campaign
                        // listener; other errors change nothing and notify no one.
                        if (adError.getCode() == AdRequest.ERROR_CODE_NO_FILL) {
                            setCampaignActive(false);
                            if (campaignListener != null) {
                                campaignListener.onCampaignDeactived();
                            }
                        }
                    }
                })
                .build();

        AdManagerAdRequest.Builder requestBuilder = new AdManagerAdRequest.Builder();

        // The stored user_uuid, when present, is sent as the publisher-provided id.
        String userId = PreferenceManager.getDefaultSharedPreferences(context).getString("user_uuid", null);
        if (userId != null) {
            requestBuilder.setPublisherProvidedId(userId);
        }

        // Every targeting value is sent as a string through "" + value, so the int 5 for
        // "previsione" is sent as "5".
        BaseBundle advBundle = this.advBundle;
        if (advBundle != null) {
            for (String key : advBundle.keySet()) {
                requestBuilder.addCustomTargeting(key, "" + advBundle.get(key));
            }
        }
        adLoader.loadAd(requestBuilder.build());
    }

    public NativeAd.Image getBackgroundImage() {
        return backgroundImage;
    }

    public NativeAd.Image getFloorImage() {
        return floorImage;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getClickSecondaryUrl() {
        return clickSecondaryUrl;
    }

    public NativeAd.Image getPrimaryImage() {
        return primaryImage;
    }

    public String getTrackerThirdPartyClick() {
        return trackerThirdPartyClick;
    }

    public String getTrackerThirdPartyImpression() {
        return trackerThirdPartyImpression;
    }

    public void setInsterstitial(InterstitialAd insterstitial) {
        this.insterstitial = insterstitial;
    }

    public void showInterstitial(Activity context) {
        // Shows the held interstitial at most once; a second call does nothing until
        // setInsterstitial supplies another.
        if (insterstitial != null) {
            insterstitial.show(context);
            insterstitial = null;
        }
    }

    public boolean hasFooterAd() {
        return hasFooterAd;
    }

    /**
     * Needs a loaded ad with a primary image, since primaryImage is used directly with no null
     * check.
     */
    public Uri getPrimaryImageUri() {
        return primaryImage.getUri();
    }

    public boolean isCampaignActive() {
        return isCampaignActive;
    }

    private void setCampaignActive(boolean b) {
        isCampaignActive = b;
    }

    /**
     * Clears only the campaign flag; cached images, URLs and trackers keep their last values.
     */
    public void resetValues() {
        isCampaignActive = false;
    }

    public void setListener(AdvCustomBackgroundManagerListener listener) {
        this.listener = listener;
    }

    public void setCampaignListener(AdvCustomBackgroundManagerCampaignListener campaignListener) {
        this.campaignListener = campaignListener;
    }

    /**
     * Receives the loaded ad, and later any click on it together with the clicked asset's name.
     */
    public interface AdvCustomBackgroundManagerListener {
        void onAdvCustomBackgroundLoaded(NativeCustomFormatAd nativeCustomFormatAd);
        void onAdvCustomBackgroundClick(NativeCustomFormatAd nativeCustomFormatAd, String s);
    }

    /**
     * Told when a load makes the campaign active and when a no-fill makes it inactive.
     */
    public interface AdvCustomBackgroundManagerCampaignListener {
        void onCampaignActived();
        void onCampaignDeactived();
    }
}
