/*
 * Shows one refreshing banner ad inside a RelativeLayout and runs each ad cycle through a
 * waterfall. Each cycle starts in runDFPAds, which builds an AdManagerAdView and targeting, then
 * goes through the optional Magnite (Prebid) and Amazon APS bids in loadAdRequest before loadAd
 * sends the request. When that request fails, the AdMob passback runs, then the Melsadex feed
 * passback, depending on remote config. Filled, empty and skipped cycles all end in showBanner,
 * which swaps in the new view and restarts the refresh timer. The timer then waits for a user
 * interaction before it starts the next cycle. The main thread, through the shared flags
 * isRequestInProgress, bannerHasLoaded and isTimerActive, ties these steps together.
 */
package com.calterel.android.calterel.adv;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.ump.UserMessagingPlatform;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.fragment.StandardNotificationFragment;
import com.calterel.android.calterel.manager.AdvCustomBackgroundManager;
import com.calterel.android.calterel.manager.BillingManager;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.model.Meteo;
import com.calterel.android.calterel.utils.AdLogHelper;
import com.calterel.android.calterel.utils.AdUtils;
import com.calterel.android.calterel.utils.AnalyticsUtils;
import com.calterel.android.calterel.utils.Dips;
import com.calterel.android.calterel.views.HorizontalSwipeConsumer;

import java.util.List;
import java.util.Map;

import org.prebid.mobile.BannerAdUnit;
import org.prebid.mobile.addendum.AdViewUtils;
import org.prebid.mobile.addendum.PbFindSizeError;
import org.prebid.mobile.rendering.models.AdPosition;

import tv.melsadex.sdk.combinedsdk.MelsadexAdPlacementEventName;
import tv.melsadex.sdk.combinedsdk.adplacement.MelsadexAdPlacementFeed;
import tv.melsadex.sdk.combinedsdk.adplacement.config.MelsadexAdPlacementFeedConfig;
import tv.melsadex.sdk.combinedsdk.adplacement.interfaces.MelsadexAdPlacementEventsDelegate;
import tv.melsadex.sdk.combinedsdk.adplacement.interfaces.core.MelsadexAdPlacement;

public class MeteoBannerAdView extends RelativeLayout implements MelsadexAdPlacementEventsDelegate, HorizontalSwipeConsumer {

    private static final String TAG = "calteRelBannerAdView";
    private static final boolean DEBUG = false;
    /**
     * Default refresh delays in milliseconds, used only until init replaces them with the remote
     * config values, which are in seconds multiplied by 1000.
     */
    private int ad_refresh = 10 * 1000;
    private int ad_refresh_no_fill = 10 * 1000;

    // ad units
    private static final String UNIT_NAME = "DFP_AD_UNIT";
    private static final String SPECIAL_UNIT_NAME = "DFP_SPECIAL_AD_UNIT";
    private String adUnit = null;
    private String specialAdUnit = null;
    private Context ctx;
    private Bundle parametri = null;
    private BaseAdView dfpBanner, dfpLoadingBanner;
    /**
     * Static, so every instance shares it and the advcount targeting value keeps counting across
     * banners for the life of the process.
     */
    private static int callCounter = 0;
    // Melsadex/Outbrain ad placement feed for passback
    private tv.melsadex.sdk.combinedsdk.adplacement.MelsadexAdPlacementFeed melsadexAdPlacementFeed = null;
    /**
     * View returned by the Melsadex feed. showBanner adds it only when no Ad Manager or AdMob view
     * is pending in dfpLoadingBanner.
     */
    private View melsadexAd = null;
    // provided by other classes to disable the views
    private boolean canShowBanner = true;
    private boolean isFirstRequest = true;

    // Flag per tracciare se una richiesta è in corso per evitare richieste multiple
    private boolean isRequestInProgress = false;

    // Flag per tracciare se il banner ha avuto successo
    private boolean bannerHasLoaded = false;

    // Contatore usato per generare gli ID delle richieste
    private static long requestCounter = 0;

    // Flag per tracciare se il banner era già stato riempito (ad content
    // loaded previously)
    private boolean bannerWasPreviouslyFilled = false;

    // Flag per controllare il logging del timer
    private boolean canLogTimer = true;

    // Handler per il timer di refresh
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Cleared by stopTimer so that a runnable already dequeued by the handler returns at once
     * instead of starting a cycle.
     */
    private boolean isTimerActive = false;

    // Set by forceStopBanner while ad loading is stopped
    private boolean isForceStopped = false;

    /**
     * Runs from every constructor, after field initializers, so adLogger and mainHandler already
     * exist. The view starts GONE and becomes visible only after a filled cycle.
     */
    private void init() {

        ad_refresh = FirebaseRemoteConfigManager.getInstance().getAdvDisplayRefresh() * 1000;
        ad_refresh_no_fill = FirebaseRemoteConfigManager.getInstance().getAdvDisplayRefreshAfterNoFill() * 1000;
        // Only the floor unit is read here. specialAdUnit stays null until setAdUnit is called, so
        // the special unit cannot be chosen before that.
        adUnit = FirebaseRemoteConfigManager.getInstance().getAdvAdUnitFloor();

        // default: not visible
        this.setVisibility(View.GONE);
    }

    /**
     * Reloads both ad unit ids from remote config. The new values apply from the next
     * AdManagerAdView built in runDFPAds.
     */
    public void setAdUnit() {
        adUnit = FirebaseRemoteConfigManager.getInstance().getAdvAdUnitFloor();
        specialAdUnit = FirebaseRemoteConfigManager.getInstance().getAdvAdUnitSpecial();
    }

    /**
     * Starts one ad cycle. Every path that does not return at once must end in showBanner,
     * directly or through a listener, because showBanner resets isRequestInProgress handling and
     * restarts the timer.
     */
    private void runDFPAds() {
        // If a request is already in progress, returns
        if (isRequestInProgress) {
            return;
        }

        // Check if user has Extra subscription
        if (BillingManager.getInstance(getContext()).areAdsDisabled()) {
            isRequestInProgress = false;
            bannerHasLoaded = false;
            logAdEvent("SKIP_EXTRA_ACTIVE", "User has Extra subscription, skipping ads");
            showBanner();
            return;
        }

        // Check if user has given consent for ads
        if (!UserMessagingPlatform.getConsentInformation(getContext()).canRequestAds()) {
            isRequestInProgress = false;
            bannerHasLoaded = false;
            logAdEvent("SKIP_NO_CONSENT", "User has not granted ad consent");
            showBanner();
            return;
        }

        // Genera nuovo request ID per questo ciclo
        adLogger.setRequestId(generateRequestId());
        logAdEvent("CYCLE_START", "Starting new ad request cycle");

        isRequestInProgress = true;
        // Traccia se il banner era già stato riempito
        bannerWasPreviouslyFilled = bannerHasLoaded;

        // Reset Melsadex view to avoid serving a stale ad on fallback
        melsadexAd = null;

        // Test Outbrain mode: skip DFP/AdMob, load Outbrain directly
        if (AdUtils.isOutbrainTest() && MelsadexSdkGuard.isEnabled()) {
            // Nulled so showBanner takes the Melsadex branch.
            dfpLoadingBanner = null;
            logAdEvent("OUTBRAIN_TEST_MODE", "Outbrain test mode active, loading Outbrain directly");
            loadOutbrainPassback();
            return;
        }

        // instance and setup
        dfpLoadingBanner = new AdManagerAdView(ctx);
        ((AdManagerAdView) dfpLoadingBanner).setAdSizes(getAdSize(), AdSize.BANNER);

        // Unit choice: the special unit only while the current content fragment is a
        // StandardNotificationFragment marked special and specialAdUnit is set. Otherwise the
        // remote config floor unit is used, and the string resource only when that is null.
        if (FragmentsManager.getInstance() != null &&
                FragmentsManager.getInstance().getActualContentFragment() != null &&
                FragmentsManager.getInstance().getActualContentFragment() instanceof StandardNotificationFragment &&
                ((StandardNotificationFragment) FragmentsManager.getInstance().getActualContentFragment())
                        .isSpecialNotification()
                &&
                specialAdUnit != null) {
            dfpLoadingBanner.setAdUnitId(specialAdUnit);
        } else if (adUnit != null) {
            dfpLoadingBanner.setAdUnitId(adUnit);
        } else {
            dfpLoadingBanner.setAdUnitId(ctx.getString(R.string.DFP_AD_UNIT));
        }

        // The listener uses this captured reference because the dfpLoadingBanner field is nulled
        // on failure and handed over to dfpBanner in showBanner.
        final AdManagerAdView dfpBannerLocal = (AdManagerAdView) dfpLoadingBanner;

        dfpLoadingBanner.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError error) {
                // DFP failed - try AdMob passback
                String errorReason = getErrorReason(error.getCode());
                logAdNoFill("DFP", error.getCode(), errorReason + " - " + error.getMessage());
                dfpLoadingBanner = null;

                // Priority 1: AdMob PB2 passback
                if (FirebaseRemoteConfigManager.getInstance().isAdvAdMobPB320x50Enabled()) {
                    logAdEvent("PASSBACK_ADMOB", "DFP failed, trying AdMob passback");
                    loadAdmobPassback();
                    return;
                }

                // Priority 2: Outbrain passback (backup if AdMob disabled)
                if (isOutbrainPassbackEnabled()) {
                    logAdEvent("PASSBACK_OUTBRAIN", "DFP failed, trying Outbrain passback");
                    loadOutbrainPassback();
                } else {
                    // No passback - continue without banner
                    logAdEvent("NO_PASSBACK", "DFP failed, no passback available");
                    isRequestInProgress = false;
                    bannerHasLoaded = false;
                    showBanner();
                }
            }

            // Maps the four known Ad Manager error codes to text. Any other code gives an empty
            // string, so the no-fill log then starts with " - ".
            private String getErrorReason(int errCode) {
                switch (errCode) {
                    case AdManagerAdRequest.ERROR_CODE_INTERNAL_ERROR:
                        return "Internal error";
                    case AdManagerAdRequest.ERROR_CODE_INVALID_REQUEST:
                        return "Invalid request";
                    case AdManagerAdRequest.ERROR_CODE_NETWORK_ERROR:
                        return "Network Error";
                    case AdManagerAdRequest.ERROR_CODE_NO_FILL:
                        return "No fill";
                }
                return "";
            }

            @Override
            public void onAdLoaded() {
                logAdResponse("DFP", "LOADED", "adUnit=" + dfpBannerLocal.getAdUnitId());

                isRequestInProgress = false; // Marca richiesta completata
                bannerHasLoaded = true; // Marca che il banner ha avuto successo

                // find PB ad unit ad size
                AdViewUtils.findPrebidCreativeSize(dfpBannerLocal,
                        new AdViewUtils.PbFindSizeListener() {
                            @Override
                            public void success(int width, int height) {
                                logAdEvent("PREBID_RESIZE", "width=" + width + ", height=" + height);
                                dfpBannerLocal.setAdSizes(new AdSize(width, height));
                                showBanner();
                            }

                            @Override
                            public void failure(@NonNull PbFindSizeError error) {
                                logAdEvent("PREBID_RESIZE_SKIP", "No Prebid creative found");
                                showBanner();
                            }
                        });
            }

            @Override
            public void onAdClosed() {
                logAdEvent("CLOSED", "DFP ad closed");
            }

            @Override
            public void onAdOpened() {
                logAdEvent("OPENED", "DFP ad opened");
            }

            @Override
            public void onAdClicked() {
                logAdEvent("CLICK", "User clicked on DFP ad");
                // Any click on the banner passes true to the main activity's
                // setSkipLoadInterstitial, when that activity exists. The passback and Melsadex
                // click handlers do the same.
                if (FragmentsManager.getInstance().getMainActivity() != null) {
                    FragmentsManager.getInstance().getMainActivity().setSkipLoadInterstitial(true);
                }
            }
        });

        // Must run before loadAdRequest, which reads parametri for both custom targeting and the
        // request log.
        updateParams();

        // load ad
        loadAdRequest((AdManagerAdView) dfpLoadingBanner);

    }

    /**
     * Builds the Ad Manager request and then hands it to the bid chain. loadAd is reached either
     * directly from addAmazonBid or later from a bid callback, so the request may go out
     * asynchronously.
     */
    private void loadAdRequest(AdManagerAdView dfpBannerLocal) {
        final AdManagerAdView adView = dfpBannerLocal;
        AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // The stored user id is sent as the publisher-provided id only when the preference exists.
        String userUuid = prefs.getString("user_uuid", null);
        if (userUuid != null) {
            builder.setPublisherProvidedId(userUuid);
        }

        // add custom targeting and keywords
        builder.addCustomEventExtrasBundle(GADMAdmobBannerAdapter.class, parametri);

        if (parametri != null) {
            if (parametri.size() > 0) {
                // custom params
                for (String key : parametri.keySet()) {
                    // Every Bundle value, ints included, is turned into a string for targeting.
                    // For example, start=3 becomes "3".
                    builder.addCustomTargeting(key, "" + parametri.get(key));
                }
            }
        }

        // Set content URL at main DFP request level
        ContentUrlMapper.setContentUrl(builder, ctx);

        // With Magnite on, Amazon still runs, chained from the Magnite callback. Otherwise only
        // the Amazon step runs, and it may itself skip to loadAd.
        if (FirebaseRemoteConfigManager.getInstance().isMagniteEnabled()) {
            addMagniteBid(adView, builder);
        } else {
            addAmazonBid(adView, builder);
        }
    }

    /*
     * Genera un ID univoco per tracciare un intero ciclo di richiesta
     */
    private String generateRequestId() {
        // Produces ids such as BANNER_<current millis>_7. The static counter keeps ids distinct
        // even when two are made in the same millisecond.
        requestCounter++;
        return "BANNER_" + System.currentTimeMillis() + "_" + requestCounter;
    }

    private void debugParams() {
        if (parametri != null && parametri.size() > 0) {
            String paramsLog = "DFP custom params: ";
            for (String key : parametri.keySet()) {
                paramsLog += key + "=" + parametri.get(key) + ", ";
            }
        }
    }

    /*
     * Formatta i parametri custom in un formato leggibile per i log
     * Ritorna una stringa compatta: key1=value1, key2=value2, ...
     */
    private String formatParams() {
        // For a bundle holding advcount=2 and start=3, the result is "advcount=2, start=3", in the
        // bundle's key order. Null or empty gives "none".
        if (parametri == null || parametri.isEmpty()) {
            return "none";
        }

        StringBuilder formatted = new StringBuilder();
        for (String key : parametri.keySet()) {
            if (formatted.length() > 0) {
                formatted.append(", ");
            }
            formatted.append(key).append("=").append(parametri.get(key));
        }
        return formatted.toString();
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive size. For example, 1080 px at
     * density 2.625 gives 411 dp.
     */
    private AdSize getAdSize() {
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // get adaptive banner
        boolean dualpane = getContext().getResources().getBoolean(R.bool.isTablet);
        if (dualpane) {
            // On tablets the banner does not span the whole screen. For example, 800 dp minus 270
            // leaves 530 dp for the adaptive banner.
            adWidth -= 270; // subtract width occupied by 3rd pane
        }

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getContext(), adWidth);

    }

    /**
     * Callback from the Melsadex feed, which receives this view as its delegate. Only the two
     * click events are handled; all other events are ignored.
     */
    @Override
    public void onPlacementEvent(@NonNull MelsadexAdPlacement<?, ?> melsadexAdPlacement,
            @NonNull MelsadexAdPlacementEventName event,
            @Nullable Map<String, ?> payload) {
        // Log click events only
        if (event == MelsadexAdPlacementEventName.CLICKED ||
                event == MelsadexAdPlacementEventName.CLICKED_ORGANIC) {
            logAdEvent("CLICK", "User clicked on Outbrain ad");
            if (FragmentsManager.getInstance().getMainActivity() != null) {
                FragmentsManager.getInstance().getMainActivity().setSkipLoadInterstitial(true);
            }
        }
    }

    public MeteoBannerAdView(Context context) {
        super(context);
        ctx = context;
        init();
    }

    public MeteoBannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
        init();
    }

    public MeteoBannerAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ctx = context;
        init();
    }

    /**
     * Declared after the constructors, but field initializers still run before each constructor
     * body, so init and every later call can use it.
     */
    private final AdLogHelper adLogger = new AdLogHelper("calteRelBannerAdView", "FLOOR");

    // Runnable per controllare il flag di interazione utente
    private final Runnable adCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isTimerActive) {
                return; // Ferma immediatamente l'esecuzione se il timer è stato fermato
            }
            if (canLogTimer) {
                canLogTimer = false;
            }

            // Lets MainActivity start recording interactions for the banner, then turns it off
            // again once a cycle is triggered.
            MainActivity.setCanRegisterUserInteractionForBanner(true);

            // Controlla l'interazione
            if (MainActivity.userHasInteractedSinceLastBannerRequest() && !isRequestInProgress) {
                MainActivity.setCanRegisterUserInteractionForBanner(false);

                runDFPAds();
            } else {
                // Se non c'è interazione, riprogramma il controllo dopo 200ms
                mainHandler.postDelayed(this, 200);
            }
        }
    };

    /**
     * Schedules the next check. A refresh of 0 turns refreshing off for good, since nothing gets
     * posted. With refresh 30 s and no-fill 10 s from remote config, a filled cycle waits 30000 ms
     * and an empty one waits 10000 ms.
     */
    private void startTimer() {
        // get next refresh time
        int refresh = ad_refresh;
        if (ad_refresh == 0) {
            // Se il valore è 0, disattiva definitivamente il ciclo di aggiornamento.
            return;
        }
        if (!bannerHasLoaded) {
            refresh = ad_refresh_no_fill;
            adLogger.logDebug("Switch timer for no fill");
        }

        // Removes any pending runnable first, so only one check can be queued at a time.
        stopTimer();

        isTimerActive = true;
        mainHandler.postDelayed(adCheckRunnable, refresh);

    }

    private void stopTimer() {
        isTimerActive = false;
        mainHandler.removeCallbacks(adCheckRunnable);
    }

    /**
     * Rebuilds the targeting bundle from the current weather data. Any exception, or a missing
     * FragmentsManager, falls back to an empty bundle. advcount is then pre-incremented, so the
     * first call in the process sends "1".
     */
    private void updateParams() {
        parametri = null;
        try {
            if (FragmentsManager.getInstance() != null) {
                parametri = createDFPCustomParams(FragmentsManager.getInstance().getCurrentMeteoInfo());
            }
        } catch (Exception ignored) {
        }
        if (parametri == null)
            parametri = new Bundle();
        parametri.putString("advcount", Integer.toString(++callCounter));
    }

    /**
     * Single end point of every cycle, whether filled, no fill or skipped. It resets the
     * interaction flag so the next refresh needs a new user interaction. It restarts the timer
     * unless loading is force-stopped, so skipped cycles are retried on the next refresh.
     */
    private void showBanner() {
        isFirstRequest = false;
        canLogTimer = true;
        MainActivity.setUserHasInteractedSinceLastBannerRequest(false);

        // clear previous views if any
        removeAllViews();

        // Requires the view to already have RelativeLayout.LayoutParams, because they are cast and
        // changed here.
        if (bannerHasLoaded) {
            LayoutParams layoutParams = (LayoutParams) getLayoutParams();
            layoutParams.height = LayoutParams.WRAP_CONTENT;
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            params.addRule(CENTER_IN_PARENT);

            // Promotes the newly loaded view to be the shown one and destroys the previously shown
            // Ad Manager or AdMob view.
            if (dfpLoadingBanner != null) {
                // add DFP/AdMob view
                if (dfpBanner != null) {
                    dfpBanner.destroy();
                }
                dfpBanner = dfpLoadingBanner;
                dfpLoadingBanner = null;
                addView(dfpBanner, params);
                logAdEvent("BANNER_SHOWN", "DFP/AdMob banner displayed");
            } else if (melsadexAd != null) {
                // add Melsadex/Outbrain view
                // Force a specific height (50dp) to avoid flat rendering
                layoutParams.height = Dips.asIntPixels(50, getContext());
                addView(melsadexAd, params);
                logAdEvent("BANNER_SHOWN", "Melsadex/Outbrain banner displayed");
            }

            setLayoutParams(layoutParams);
            // display it only if it's allowed
            if (canShowBanner && !AdvCustomBackgroundManager.getInstance().isCampaignActive()) {
                setVisibility(View.VISIBLE);
            }
            logAdEvent("CYCLE_END", "Ad cycle completed successfully - banner visible");
        } else {
            // no fill
            this.setVisibility(View.GONE);
            logAdEvent("BANNER_HIDDEN", "No fill - banner hidden");
            logAdEvent("CYCLE_END", "Ad cycle completed with no fill");

        }

        // start timer unless stopped, because a new window refresh could happen
        if (!isForceStopped) {
            startTimer();
        }
    }

    /**
     * Read only when a filled cycle ends in showBanner. Changing it does not change the current
     * visibility at once.
     */
    public void setCanShowBanner(boolean canShowBanner) {
        this.canShowBanner = canShowBanner;
    }

    /**
     * Stops and resumes the ad loading.
     */
    public void forceStopBanner(boolean stop) {

        isForceStopped = stop;
        if (stop) {
            stopTimer();
        } else {

            isFirstRequest = true;
            runDFPAds();

        }
    }

    /*
     * Requests a Magnite (Prebid) bid, then continues with the Amazon bid
     */
    private void addMagniteBid(final AdManagerAdView adView, final AdManagerAdRequest.Builder adRequestBuilder) {

        // The bid is always for the fixed 320x50 floor size, whatever adaptive size the view was
        // given.
        BannerAdUnit magniteBannerAdUnit = new BannerAdUnit(
                MagniteAdUnits.BANNER_FLOOR,
                320, 50);

        logBidRequest("MAGNITE", MagniteAdUnits.BANNER_FLOOR);

        magniteBannerAdUnit.setBannerParameters(MagniteAdUnits.createBannerParameters());
        magniteBannerAdUnit.setAdPosition(AdPosition.ABOVE_THE_FOLD);
        magniteBannerAdUnit.setGpid(MagniteAdUnits.toGpid(adView.getAdUnitId()));

        MagniteAdUnits.updateGlobalOrtbConfig(getContext());

        // fetchDemand adds any bid keywords to the shared builder before the callback runs. Amazon
        // is chained whatever the result code, so the request is still sent after a Prebid
        // failure.
        magniteBannerAdUnit.fetchDemand(adRequestBuilder, resultCode -> {
            adLogger.logDebug("Prebid result code: " + resultCode);
            logBidResponse("MAGNITE", resultCode.name(), "resultCode=" + resultCode);
            // Call Amazon after Magnite completes
            addAmazonBid(adView, adRequestBuilder);
        });
    }

    private void addAmazonBid(final AdManagerAdView adView, final AdManagerAdRequest.Builder adRequestBuilder) {

        // When APS is turned off, the request goes out with only the targeting added so far.
        if (!FirebaseRemoteConfigManager.getInstance().isAccettaPaghiEnabled()) {
            logAdEvent("AMAZON_SKIP", "Amazon APS disabled");
            loadAd(adView, adRequestBuilder);
            return;
        }

        // Aggiungi i custom attributes per Amazon APS
        String contentUrl = ContentUrlMapper.getContentUrl(getContext());
        // These attributes are set on the global AdRegistration, not on this request, so they stay
        // in place for later APS requests.
        AdRegistration.addCustomAttribute("contentURL", contentUrl);

        AdRegistration.addCustomAttribute("schain", FirebaseRemoteConfigManager.getInstance().getAmazonSchainAttribute());

        final DTBAdSize dtbAdSize;

        String amazonAdUnitFloor = FirebaseRemoteConfigManager.getInstance().getAmazonFloorAdunit();

        logBidRequest("AMAZON_APS", amazonAdUnitFloor);

        DTBAdRequest loader = new DTBAdRequest(new DTBAdNetworkInfo(DTBAdNetwork.GOOGLE_AD_MANAGER));

        dtbAdSize = new DTBAdSize(320, 50, amazonAdUnitFloor);

        loader.setSizes(dtbAdSize);
        loader.loadAd(new DTBAdCallback() {

            @Override
            public void onFailure(AdError adError) {
                logBidResponse("AMAZON_APS", "FAILURE",
                        "errorCode=" + adError.getCode() + ", message=" + adError.getMessage());
                // Continue without Amazon targeting
                loadAd(adView, adRequestBuilder);
            }

            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                int adCount = dtbAdResponse.getAdCount();
                logBidResponse("AMAZON_APS", "SUCCESS", "adCount=" + adCount);
                // Amazon keywords are added only when at least one ad came back. Either way the
                // request is sent next.
                if (adCount > 0) {
                    Map<String, List<String>> keywordParams = dtbAdResponse.getDefaultDisplayAdsRequestCustomParams();
                    for (Map.Entry<String, List<String>> entry : keywordParams.entrySet()) {
                        adRequestBuilder.addCustomTargeting(entry.getKey(), entry.getValue());
                    }
                }
                loadAd(adView, adRequestBuilder);
            }
        });
    }

    /**
     * Last step of the chain. The analytics event is sent whenever the build succeeds, even if
     * adView is null. A build or load exception is only logged.
     */
    private void loadAd(final AdManagerAdView adView, final AdManagerAdRequest.Builder adRequestBuilder) {
        try {
            AdManagerAdRequest adRequest = adRequestBuilder.build();
            logAdRequest("DFP", adView != null ? adView.getAdUnitId() : "null");
            if (adView != null) {
                adView.loadAd(adRequest);
            }
            AnalyticsUtils.getInstance().sendEvent("adv", "dfp floor banner request");
        } catch (Exception e) {
            logAdError("DFP", "LOAD_EXCEPTION", e.getMessage());
        }
    }

    /*
     * Load AdMob PB2 (AdMob 320x50 Floor) passback requests
     */
    private void loadAdmobPassback() {
        // AdMob passback view. It is stored in dfpLoadingBanner so a fill goes through the same
        // swap in showBanner as an Ad Manager fill.
        AdView adView = new AdView(ctx);
        dfpLoadingBanner = adView;
        // The AdMob request sends no custom targeting, only the content URL.
        adView.setAdSize(getAdSize());
        final String adMobAdUnit = FirebaseRemoteConfigManager.getInstance().getAdvAdMobPB320x50Adunit();
        adView.setAdUnitId(adMobAdUnit);

        logAdRequest("ADMOB_PASSBACK", adMobAdUnit);

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        adRequestBuilder.setContentUrl(ContentUrlMapper.getContentUrl(getContext()));

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                logAdResponse("ADMOB_PASSBACK", "LOADED", "adUnit=" + adMobAdUnit);
                isRequestInProgress = false;
                bannerHasLoaded = true;
                showBanner();
            }

            // Last fallback before no-fill. dfpLoadingBanner is cleared so showBanner cannot pick
            // the failed view.
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError error) {
                logAdNoFill("ADMOB_PASSBACK", error.getCode(), error.getMessage());
                dfpLoadingBanner = null;
                // Fallback to Outbrain passback if available
                if (isOutbrainPassbackEnabled()) {
                    logAdEvent("PASSBACK_OUTBRAIN", "AdMob failed, trying Outbrain passback");
                    loadOutbrainPassback();
                } else {
                    logAdEvent("NO_PASSBACK", "AdMob failed, no more passback available");
                    isRequestInProgress = false;
                    bannerHasLoaded = false;
                    showBanner();
                }
            }

            @Override
            public void onAdClicked() {
                logAdEvent("CLICK", "User clicked on AdMob passback ad");
                if (FragmentsManager.getInstance().getMainActivity() != null) {
                    FragmentsManager.getInstance().getMainActivity().setSkipLoadInterstitial(true);
                }
            }
        });

        adView.loadAd(adRequestBuilder.build());
    }

    /*
     * Load Outbrain 320x50 Floor passback requests
     */
    private void loadOutbrainPassback() {
        final String outbrainAdUnit = FirebaseRemoteConfigManager.getInstance().getAdvOutbrainPB320x50Adunit();

        logAdRequest("OUTBRAIN_PASSBACK", outbrainAdUnit);

        Uri contentUri = null;
        try {
            // If the URL cannot be parsed, contentUri stays null and the feed is still configured
            // with it.
            contentUri = Uri.parse(ContentUrlMapper.getContentUrl(getContext()));
        } catch (Exception e) {
            logAdError("OUTBRAIN_PASSBACK", "URL_PARSE_ERROR", e.getMessage());
        }

        MelsadexAdPlacementFeedConfig config = new MelsadexAdPlacementFeedConfig(
                contentUri,
                outbrainAdUnit,
                "MELSADEX_INSTALLATION_KEY_PLACEHOLDER",
                0,
                null,
                false,
                false,
                null,
                null,
                null);

        // The feed reports its events to onPlacementEvent through this view.
        melsadexAdPlacementFeed = new MelsadexAdPlacementFeed(getContext(), config, this);
        melsadexAd = melsadexAdPlacementFeed.loadAd();

        logAdResponse("OUTBRAIN_PASSBACK", "LOADED", "adUnit=" + outbrainAdUnit);
        isRequestInProgress = false;
        bannerHasLoaded = true;
        showBanner();
    }

    /*
     * Check if Outbrain passback is enabled
     */
    private boolean isOutbrainPassbackEnabled() {
        if (!MelsadexSdkGuard.isEnabled())
            return false;
        FirebaseRemoteConfigManager config = FirebaseRemoteConfigManager.getInstance();
        return config.isAdvOutbrainPB320x50Enabled();
    }

    /**
     * Logs an ad error.
     */
    private void logAdError(String source, String errorType, String message) {
        adLogger.logError("ERROR", "network=" + source, "errorType=" + errorType, "errorMessage=" + message);
    }

    /**
     * Logs an ad event.
     */
    private void logAdEvent(String event, String details) {
        adLogger.log("EVENT", "event=" + event, "details=" + details);
    }

    /**
     * Logs a no-fill ad response.
     */
    private void logAdNoFill(String source, int errorCode, String message) {
        adLogger.log("NO_FILL", "network=" + source, "errorCode=" + errorCode, "errorMessage=" + message);
    }

    /**
     * Logs an ad request.
     */
    private void logAdRequest(String network, String adUnit) {
        // formatParams reads parametri when the log is written, so passback logs show the
        // targeting of the same cycle.
        adLogger.log("REQUEST", "network=" + network, "adUnit=" + adUnit, "params=[" + formatParams() + "]");
    }

    /**
     * Logs an ad response.
     */
    private void logAdResponse(String network, String status, String adUnit) {
        adLogger.log("RESPONSE", "network=" + network, "status=" + status, "details=" + adUnit);
    }

    /**
     * Logs a bid request.
     */
    private void logBidRequest(String network, String adUnit) {
        adLogger.log("BID_REQUEST", "bidder=" + network, "adUnit=" + adUnit);
    }

    /**
     * Logs a bid response.
     */
    private void logBidResponse(String network, String status, String details) {
        adLogger.log("BID_RESPONSE", "bidder=" + network, "status=" + status, "details=" + details);
    }

    /**
     * Builds targeting keys from today's launch count, the app version, the location and the first
     * daily forecast. Keys from the weather's own targeting map are added last and can overwrite
     * any of them.
     */
    private Bundle createDFPCustomParams(Meteo meteo) {

        Bundle params = new Bundle();

        int volte = MainActivity.getTodayLaunchCount(ctx);

        params.putInt("start", volte);

        params.putInt("newmediation", 1);

        // APP version
        params.putString("app_version", AnalyticsUtils.getMinorAppVersion(getContext()));

        if (meteo != null) {

            try {

                // localita
                params.putString("com", (String) meteo.getLocalita().get("nome"));
                params.putString("pid", (String) meteo.getLocalita().get("pid"));
                if (meteo.getLocalita().get("rid") != null) {
                    params.putString("rid", (String) meteo.getLocalita().get("rid"));
                }

                // weather
                if (meteo.getDaily() != null) {
                    // The degree sign is removed, so a min of "12°" is sent as "12".
                    String temp = ((String) ((Map) meteo.getDaily().get(0)).get("min")).replaceAll("°", "");
                    params.putString("tmin", temp);

                    temp = ((String) ((Map) meteo.getDaily().get(0)).get("max")).replaceAll("°", "");
                    params.putString("tmax", temp);

                    // Symbol codes of 100 or more are folded down by 100. For example, "103" and
                    // "3" both send previsione=3.
                    int suff = Integer.parseInt((String) ((Map) meteo.getDaily().get(0)).get("simbolo"));
                    if (suff >= 100)
                        suff -= 100;
                    params.putInt("previsione", suff);
                }

                if (meteo.getAdvTargeting() != null) {
                    if (meteo.getAdvTargeting().size() > 0) {
                        for (String k : meteo.getAdvTargeting().keySet()) {
                            params.putString(k, (String) meteo.getAdvTargeting().get(k));
                        }
                    }
                }

            } catch (Exception e) {
                // if it may happen, never care about it
            }

        }

        return params;
    }

}
