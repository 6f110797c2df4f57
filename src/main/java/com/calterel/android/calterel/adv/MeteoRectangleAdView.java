/*
 * Runs a rotating 300x250 ad slot inside a RelativeLayout. runDFPAds builds a hidden Ad Manager
 * view and gathers custom targeting. loadAdRequest then chains optional Magnite and Amazon header
 * bids before loadAd sends the Ad Manager request. A failure cascades to an AdMob passback, then
 * an Outbrain feed, and finally to no fill. Every cycle ends in showBanner, which swaps in the new
 * view or hides the slot and re-arms the refresh timer. Cycles share the instance flags
 * isRequestInProgress, isLoaded, isRotationActive, dfpLoadingBanner and melsadexAd, plus two
 * static counters shared by every instance.
 */
package com.calterel.android.calterel.adv;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.device.ads.AdError;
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
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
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

import tv.melsadex.adapter.admob.MelsadexAdapter;
import tv.melsadex.sdk.AdOpportunityTrackerView;
import tv.melsadex.sdk.AdRatio;
import tv.melsadex.sdk.MelsadexMediationSettings;
import tv.melsadex.sdk.combinedsdk.MelsadexAdPlacementEventName;
import tv.melsadex.sdk.combinedsdk.adplacement.MelsadexAdPlacementFeed;
import tv.melsadex.sdk.combinedsdk.adplacement.config.MelsadexAdPlacementFeedConfig;
import tv.melsadex.sdk.combinedsdk.adplacement.interfaces.MelsadexAdPlacementEventsDelegate;
import tv.melsadex.sdk.combinedsdk.adplacement.interfaces.core.MelsadexAdPlacement;
import tv.melsadex.sdk.mediation.MelsadexAdapterListener;
import tv.melsadex.sdk.mediation.MelsadexHelper;

/**
 * Banner pubblicitario 300x250 con rotazione e passback AdMob/Outbrain.
 */
public class MeteoRectangleAdView extends RelativeLayout implements
        MelsadexAdPlacementEventsDelegate, HorizontalSwipeConsumer {

    // Nome della risorsa dell'AdUnit 300x250
    public final static String UNIT_NAME = "DFP_AD_300_250_UNIT";

    public static final String DFP_HOME_UNIT = "DFP_HOME_AD_UNIT";
    public static final String DFP_INTERNAL_UNIT = "DFP_INTERNAL_AD_UNIT";

    // Contatori globali delle chiamate e delle richieste
    private static int callCounter = 0;
    /**
     * Shared by all instances and pre-incremented in generateRequestId, so the first id in the
     * process ends in "_1". The static callCounter above is shared the same way and feeds the
     * "advcount" targeting key in updateParams.
     */
    private static long requestCounter = 0;

    // Tag per DEBUG
    private String TAG = "calteRelRectangleAdView";

    /**
     * Application context taken in the constructor. It is used to build the Ad Manager view, read
     * the ad unit string resource and read today's launch count. The AdMob passback uses
     * getContext() instead.
     */
    private Context ctx;

    // AdUnit in stringa
    private String adUnit = null;

    // Parametri configurati per il Custom Targeting
    private Bundle parametri = null;

    // Banner Melsadex/Outbrain di passback
    private MelsadexAdPlacementFeed melsadexAdPlacementFeed = null;
    /**
     * View returned by the Outbrain feed. runDFPAds clears it at the start of each cycle, and
     * showBanner uses it only when dfpLoadingBanner is null.
     */
    private View melsadexAd =null;

    // Variabili di controllo
    private boolean isFirstRequest = true;
    /**
     * Set only by performSingleRequest, and nothing in this class sets it back to false. While it
     * is true, startTimer returns at once and showBanner turns rotation off after the cycle.
     */
    private boolean isSingleRequest = false;
    /**
     * Re-entrance guard for a whole cycle. runDFPAds sets it before any async work. Every terminal
     * branch clears it: DFP loaded, AdMob loaded, the Outbrain passback, or no passback left.
     */
    private boolean isRequestInProgress = false;

    // True se l'ultima richiesta ha prodotto un banner
    private boolean isLoaded = false;

    // True se il banner era visibile prima della richiesta corrente
    private boolean bannerWasPreviouslyFilled = false;

    // Contatore di no-fill consecutivi (per il fallback nella vista dettaglio)
    private int noFillConsecutiveCount = 0;
    // Soglia di no-fill oltre la quale nascondere il banner (da Firebase)
    private int maxNoFillConsecutiveCountBeforeHide = 0;

    // Tempo di refresh del banner
    private int ad_refresh = 0;
    /**
     * Refresh delay used when the last cycle produced no banner. Like ad_refresh, it holds
     * milliseconds converted from the remote config seconds in the constructor.
     */
    private int ad_refresh_no_fill = 0;

    // Banner annidato nella vista (MIDDLE_VIEW)
    private boolean isNestedAdv = false;

    // Banner della home (MIDDLE_HOME)
    private boolean isHomeAdv = false;

    // Indica se questa istanza puo richiedere anche formati grandi (es. 300x600)
    private boolean isLargeFormatAllowed = false;

    // Indice del giorno per cui generare il banner
    private int dayIndex = -1;

    // DFP banner
    private BaseAdView dfpBanner = null;

    // DFP banner per il loading in background
    private BaseAdView dfpLoadingBanner = null;

    // Registra la prima interazione utente dopo il caricamento del banner
    private boolean canLogTimer = true;
    // Handler thread UI
    private Handler mainHandler = new Handler();
    // Indica se la rotazione dei banner (timer) è attiva per questa istanza
    private boolean isRotationActive = false;

    /**
     * Fires once the refresh delay has elapsed, then polls every 200 ms. A new request starts only
     * when MainActivity reports a user interaction since the last request and no cycle is running.
     * So a refresh needs both the elapsed delay and a fresh interaction.
     */
    private final Runnable checkInteractionsRunnable = new Runnable() {
        @Override
        public void run() {

            if (canLogTimer) {
                canLogTimer = false;

            }

            // Turned on at every tick, so interactions made after the delay has elapsed can be
            // recorded by MainActivity.
            MainActivity.setCanRegisterUserInteractionForRectangleBanner(true);

            // Recording is switched off before the request so that interactions during loading do
            // not count. showBanner later clears the interacted flag, so the next refresh waits
            // for a new interaction.
            if (MainActivity.userHasInteractedSinceLastRectangleBannerRequest() && !isRequestInProgress) {
                MainActivity.setCanRegisterUserInteractionForRectangleBanner(false);
                runDFPAds();
            } else {
                // Keeps polling until an interaction arrives. stopBannerRotation removes this
                // callback to end the loop.
                mainHandler.postDelayed(this, 200);
            }
        }
    };

    // Logger delle richieste pubblicitarie
    private AdLogHelper adLogger;

    // False se non si vuole il debug
    private static final boolean DEBUG = false;

    /**
     * Created only when the Melsadex SDK guard is on. It receives ratio updates for the banner
     * currently shown.
     */
    private MelsadexAdapterListener melsadexAdapterListener;
    /**
     * Returned by MelsadexHelper.attachListener and passed to the mediation settings in
     * loadAdRequest. It stays 0 when the SDK is disabled, but in that case it is never used.
     */
    private int melsadexAdapterListenerKey;

    /**
     * The constructor reads the refresh delays, registers the mediation listener and sets the hide
     * threshold for nested banners. It ends by starting the first request, so constructing the
     * view already triggers network work.
     */
    public MeteoRectangleAdView(Context context, int dayIndex, String adUnit, String source, boolean isNestedAdv, boolean isHomeAdv, boolean isLargeFormatAllowed) {
        super(context);
        ctx = context.getApplicationContext();
        // Remote config gives seconds. For example, 60 becomes 60000 ms. A value of 0 makes
        // startTimer skip rotation entirely.
        ad_refresh = FirebaseRemoteConfigManager.getInstance().getAdvDisplayRefresh() * 1000;
        ad_refresh_no_fill = FirebaseRemoteConfigManager.getInstance().getAdvDisplayRefreshAfterNoFill() * 1000;
        this.dayIndex = dayIndex;
        this.adUnit = adUnit;
        this.isNestedAdv = isNestedAdv;
        this.isHomeAdv = isHomeAdv;
        this.isLargeFormatAllowed = isLargeFormatAllowed;
        // Every log line from this instance carries the source, for example a source of "home"
        // yields "calteRelRectangleAdView[home]".
        TAG += "[" + source + "]";
        // Inizializza il logger
        adLogger = new AdLogHelper(TAG, getBannerType());
        this.setId(R.id.meteoDpf);
        if (MelsadexSdkGuard.isEnabled()) {
            this.melsadexAdapterListener = new MelsadexMediationAdapterListener();
            // The key ties this view's ratio updates to the Melsadex mediation settings built in
            // loadAdRequest(). destroy() detaches it.
            this.melsadexAdapterListenerKey = MelsadexHelper.attachListener(melsadexAdapterListener);
        }

        // Only nested banners read a threshold. Home and bottom banners keep 0, so a single
        // no-fill hides them.
        if (isNestedAdv) {
            this.maxNoFillConsecutiveCountBeforeHide = FirebaseRemoteConfigManager.getInstance()
                    .getAdv300250ViewMaxNofillBeforeHide();
        }

        // Avvia la rotazione automaticamente alla creazione
        this.isRotationActive = true;
        // isRotationActive must already be true here, because runDFPAds returns early without it.
        forceStopBanner(false);
    }

    /**
     * Same as the main constructor, with large formats such as 300x600 turned off.
     */
    public MeteoRectangleAdView(Context context, int dayIndex, String adUnit, String source, boolean isNestedAdv, boolean isHomeAdv) {
        this(context, dayIndex, adUnit, source, isNestedAdv, isHomeAdv, false);
    }

    /**
     * Aggiunge l'offerta Amazon APS al custom targeting della richiesta DFP.
     * Se isAccettaPaghiEnabled() è false e il banner non è in home, la richiesta DFP parte senza Amazon.
     * Se Amazon fallisce, la richiesta DFP parte comunque.
     */
    private void addAmazonBid(final AdManagerAdView bannerAdView, final AdManagerAdRequest.Builder builder) {
        // Skip Amazon bid for non-home banners when flag is false
        if (!isHomeAdv && !FirebaseRemoteConfigManager.getInstance().isAccettaPaghiEnabled()) {
            // Skipping the bid still sends the Ad Manager request, so the cycle goes on.
            logAdEvent("AMAZON_SKIP", "Amazon APS disabled for this banner type");
            loadAd(bannerAdView, builder);
            return;
        }

        // Set through the static AdRegistration before each bid, so the current content URL and
        // schain go out with this request.
        com.amazon.device.ads.AdRegistration.addCustomAttribute("contentURL",
                ContentUrlMapper.getContentUrl(getContext()));
        com.amazon.device.ads.AdRegistration.addCustomAttribute("schain",
                FirebaseRemoteConfigManager.getInstance().getAmazonSchainAttribute());

        // The bid is requested for Google Ad Manager, and its key-values are merged into the same
        // builder.
        DTBAdRequest amazonRequest = new DTBAdRequest(new DTBAdNetworkInfo(DTBAdNetwork.GOOGLE_AD_MANAGER));
        String adUnitAmazon = FirebaseRemoteConfigManager.getInstance().getAmazonMiddle2Adunit();
        // The slot is picked in order: large format with a non-empty middle2 unit, then home,
        // nested, and default. Only the first case checks for emptiness. For example, a
        // large-format home banner whose middle2 unit is empty falls through to the home unit. The
        // APS size is 300x250 in every branch.
        if (isLargeFormatAllowed && !adUnitAmazon.isEmpty()) {
            amazonRequest.setSizes(new DTBAdSize(300, 250, adUnitAmazon));
        } else if (isHomeAdv) {
            adUnitAmazon = FirebaseRemoteConfigManager.getInstance().getAmazonMiddleHomeAdunit();
            amazonRequest.setSizes(new DTBAdSize(300, 250, adUnitAmazon));
        } else if (isNestedAdv) {
            adUnitAmazon = FirebaseRemoteConfigManager.getInstance().getAmazonMiddleViewAdunit();
            amazonRequest.setSizes(new DTBAdSize(300, 250, adUnitAmazon));
        } else {
            adUnitAmazon = FirebaseRemoteConfigManager.getInstance().getAmazonMiddleAdunit();
            amazonRequest.setSizes(new DTBAdSize(300, 250, adUnitAmazon));
        }

        logBidRequest("AMAZON_APS", adUnitAmazon);

        // Both callbacks end in loadAd, so each bid call leads to exactly one Ad Manager request
        // whether or not Amazon bids.
        amazonRequest.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
                logBidResponse("AMAZON_APS", "FAILURE", "errorCode=" + adError.getCode() + ", message=" + adError.getMessage());
                // Carica la richiesta DFP anche senza l'offerta Amazon
                loadAd(bannerAdView, builder);
            }

            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                int adCount = dtbAdResponse.getAdCount();
                logBidResponse("AMAZON_APS", "SUCCESS", "adCount=" + adCount);
                // Key-values are added only when APS returns at least one ad. Each key may carry
                // several values, and they are added as multi-valued targeting.
                if (adCount > 0) {
                    Map<String, List<String>> map = dtbAdResponse.getDefaultDisplayAdsRequestCustomParams();
                    for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                        builder.addCustomTargeting(entry.getKey(), entry.getValue());
                    }
                }
                // Carica sempre la richiesta DFP (con o senza bid Amazon)
                loadAd(bannerAdView, builder);
            }
        });
    }

    /**
     * Chooses the Prebid unit and position for this slot, then runs fetchDemand on the shared
     * builder. Whatever the result code, it continues with addAmazonBid. The order is therefore
     * Magnite, then Amazon, then the Ad Manager request.
     */
    private void addMagniteBid(final AdManagerAdView bannerAdView, final AdManagerAdRequest.Builder builder) {
        String placement;
        BannerAdUnit bannerMagnite;
        AdPosition adPosition;

        // Large format offers 300x600 next to 300x250. The middle2 and default slots are marked
        // below the fold, while home and nested are marked above it.
        if (isLargeFormatAllowed && !MagniteAdUnits.BANNER_MIDDLE2.isEmpty()) {
            // Middle 2: formato 300x250 con 300x600 aggiuntivo
            placement = MagniteAdUnits.BANNER_MIDDLE2;
            bannerMagnite = new BannerAdUnit(placement, 300, 250);
            bannerMagnite.addAdditionalSize(300, 600);
            adPosition = AdPosition.BELOW_THE_FOLD;
        } else if (isHomeAdv) {
            placement = MagniteAdUnits.BANNER_MIDDLE_HOME;
            bannerMagnite = new BannerAdUnit(placement, 300, 250);
            adPosition = AdPosition.ABOVE_THE_FOLD;
        } else if (isNestedAdv) {
            placement = MagniteAdUnits.BANNER_MIDDLE_VIEW;
            bannerMagnite = new BannerAdUnit(placement, 300, 250);
            adPosition = AdPosition.ABOVE_THE_FOLD;
        } else {
            placement = MagniteAdUnits.BANNER_MIDDLE;
            bannerMagnite = new BannerAdUnit(placement, 300, 250);
            adPosition = AdPosition.BELOW_THE_FOLD;
        }

        logBidRequest("MAGNITE", placement);
        bannerMagnite.setBannerParameters(MagniteAdUnits.createBannerParameters());
        bannerMagnite.setAdPosition(adPosition);
        // The GPID is derived from the loading view's ad unit id, which runDFPAds sets before
        // loadAdRequest is called.
        bannerMagnite.setGpid(MagniteAdUnits.toGpid(bannerAdView.getAdUnitId()));
        // Refreshed on every request so the global ORTB config reflects the current context.
        MagniteAdUnits.updateGlobalOrtbConfig(getContext());

        // The result code is only logged. Any code, including failures, proceeds to the Amazon
        // bid.
        bannerMagnite.fetchDemand(builder, resultCode -> {
            adLogger.logDebug("Prebid result code: " + resultCode);
            logBidResponse("MAGNITE", resultCode.name(), "resultCode=" + resultCode);
            addAmazonBid(bannerAdView, builder);
        });
    }

    /**
     * Set dei parametri per il custom targeting del banner pubblicitario
     */
    private Bundle createDFPCustomParams(Meteo meteo) {
        // Always sets "start", "newmediation" and "app_version", then adds location, forecast and
        // extra keys when meteo is present. The empty catch keeps whatever keys were already put
        // when a step throws. For example, if "simbolo" is not numeric, "tmin" and "tmax" remain
        // but "previsione" and the extra targeting keys are missing.
        Bundle customParams = new Bundle();

        // Avvii dell'app di oggi
        customParams.putInt("start", MainActivity.getTodayLaunchCount(ctx));
        // Flag nuova mediation
        customParams.putInt("newmediation", 1);
        // set app version param
        customParams.putString("app_version", AnalyticsUtils.getMinorAppVersion(getContext()));

        try {
            // A null meteo leaves just the three base keys.
            if (meteo != null) {
                customParams.putString("com", (String) meteo.getLocalita().get("nome"));
                customParams.putString("pid", (String) meteo.getLocalita().get("pid"));
                if (meteo.getLocalita().get("rid") != null) {
                    customParams.putString("rid", (String) meteo.getLocalita().get("rid"));
                }

                if (meteo.getDaily() != null) {
                    // Temperature minime
                    customParams.putString("tmin", ((String) meteo.getDaily().get(0).get("min")).replaceAll("°", ""));

                    // Temperature massime
                    customParams.putString("tmax", ((String) meteo.getDaily().get(0).get("max")).replaceAll("°", ""));

                    // Previsione
                    int simbolo = Integer.parseInt((String) meteo.getDaily().get(0).get("simbolo"));
                    // Symbols of 100 and above are folded down by 100, so 103 becomes 3 while 7
                    // stays 7.
                    customParams.putInt("previsione", (simbolo >= 100 ? simbolo - 100 : simbolo));
                }

                // Parametri di targeting aggiuntivi
                if (meteo.getAdvTargeting() != null && meteo.getAdvTargeting().size() > 0) {
                    // Each value is cast to String. A value of another type throws, and the catch
                    // stops the loop, dropping the remaining keys.
                    for (String key : meteo.getAdvTargeting().keySet()) {
                        customParams.putString(key, (String) meteo.getAdvTargeting().get(key));
                    }
                }
            }
        } catch (Exception e) {
        }

        return customParams;
    }

    private void debugParams() {
        if (DEBUG) {
            String dfpParams = "DFP custom params: ";
            if (parametri != null && parametri.size() > 0) {
                for (String key : parametri.keySet()) {
                    dfpParams += key + "=" + parametri.get(key) + ", ";
                }
            }
        }
    }

    /**
     * Format DFP custom params for logging
     */
    private String formatParams() {
        // Returns "none" for a null or empty bundle. Otherwise it joins the entries as key=value
        // separated by ", ", for example "start=3, advcount=5".
        if (parametri == null || parametri.isEmpty()) {
            return "none";
        }
        StringBuilder sb = new StringBuilder();
        for (String key : parametri.keySet()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(key).append("=").append(parametri.get(key));
        }
        return sb.toString();
    }

    /**
     * Generate a unique request ID for cycle tracking
     */
    private String generateRequestId() {
        // The format is "RECT_" + current millis + "_" + the shared counter. The counter keeps ids
        // distinct even when two requests fall in the same millisecond.
        return "RECT_" + System.currentTimeMillis() + "_" + (++requestCounter);
    }

    /**
     * Get banner type string for logging
     */
    private String getBannerType() {
        // Home wins when both flags are set, which matches the order used by the passback and
        // Amazon selectors.
        if (isHomeAdv) {
            return "MIDDLE_HOME";
        } else if (isNestedAdv) {
            return "MIDDLE_VIEW";
        }
        return "MIDDLE";
    }

    /**
     * Log an ad-related event
     */
    private void logAdEvent(String event, String details) {
        adLogger.log("EVENT", "event=" + event, "details=" + details);
    }

    /**
     * Log an ad-related error
     */
    private void logAdError(String adType, String errorCode, String errorMessage) {
        adLogger.logError("ERROR", "network=" + adType, "errorType=" + errorCode, "errorMessage=" + errorMessage);
    }

    /**
     * Log when an ad request is about to be made
     */
    private void logAdRequest(String adType, String adUnit) {
        String params = formatParams();
        adLogger.log("REQUEST", "network=" + adType, "adUnit=" + adUnit, "params=[" + params + "]");
    }

    /**
     * Log when an ad response is received
     */
    private void logAdResponse(String adType, String status, String details) {
        adLogger.log("RESPONSE", "network=" + adType, "status=" + status, "details=" + details);
    }

    /**
     * Log no-fill event
     */
    private void logAdNoFill(String adType, int errorCode, String errorMessage) {
        // Used for every load failure, including network and invalid-request errors, not only for
        // code 3.
        adLogger.log("NO_FILL", "network=" + adType, "errorCode=" + errorCode, "errorMessage=" + errorMessage);
    }

    /**
     * Log header bidder request
     */
    private void logBidRequest(String bidderName, String adUnit) {
        adLogger.log("BID_REQUEST", "bidder=" + bidderName, "adUnit=" + adUnit);
    }

    /**
     * Log header bidder response
     */
    private void logBidResponse(String bidderName, String status, String details) {
        adLogger.log("BID_RESPONSE", "bidder=" + bidderName, "status=" + status, "details=" + details);
    }

    /**
     * Indica se il passback AdMob è abilitato per questo tipo di banner.
     */
    private boolean isAdMobPassbackEnabled() {
        // Uses the same home, nested, default precedence as getBannerType, with a separate remote
        // flag for each banner type.
        if (isHomeAdv) {
            return FirebaseRemoteConfigManager.getInstance().isAdvAdMobPB300x250HomeEnabled();
        } else if (isNestedAdv) {
            return FirebaseRemoteConfigManager.getInstance().isAdvAdMobPB300x250ViewEnabled();
        } else {
            return FirebaseRemoteConfigManager.getInstance().isAdvAdMobPB300x250BassoEnabled();
        }
    }

    private boolean isOutbrainPassbackEnabled() {
        // Outbrain needs the Melsadex SDK. Without it the cascade skips straight to no-fill.
        if (!MelsadexSdkGuard.isEnabled()) {
            return false;
        }
        // With the SDK enabled, the per-type Outbrain flags use the same home, nested, default
        // precedence.
        if (isHomeAdv) {
            return FirebaseRemoteConfigManager.getInstance().isAdvOutbrainPB300x250HomeEnabled();
        } else if (isNestedAdv) {
            return FirebaseRemoteConfigManager.getInstance().isAdvOutbrainPB300x250ViewEnabled();
        } else {
            return FirebaseRemoteConfigManager.getInstance().isAdvOutbrainPB300x250BassoEnabled();
        }
    }

    /**
     * Dimensione adattiva del banner.
     */
    private AdSize getAdSize() {
        // The same adaptive size is the first size offered to Ad Manager and the only size given
        // to the AdMob passback.
        return AdUtils.getAdSize(getContext(), 1f);
    }

    /**
     * Parte la richiesta del banner pubblicitario DFP
     */
    private void runDFPAds() {
        // Returns early when a cycle is in flight or rotation is off. For that reason, callers
        // such as performSingleRequest must set isRotationActive before calling it.
        if (isRequestInProgress || !isRotationActive) {
            return;
        }

        // Se l'utente ha Extra attivo, salta la richiesta pubblicitaria
        if (BillingManager.getInstance(getContext()).areAdsDisabled()) {
            isRequestInProgress = false;
            isLoaded = false;
            logAdEvent("SKIP_EXTRA_ACTIVE", "User has Extra subscription, skipping ads");
            // Counts as a no-fill cycle: showBanner hides the slot (or keeps it, for nested within
            // the threshold) and re-arms the timer. The subscription check therefore repeats on
            // each refresh.
            showBanner();
            return;
        }

        // Skip ad request if user has not granted consent
        if (!com.google.android.ump.UserMessagingPlatform.getConsentInformation(getContext()).canRequestAds()) {
            isRequestInProgress = false;
            isLoaded = false;
            logAdEvent("SKIP_NO_CONSENT", "User has not granted ad consent");
            // Same path as the subscription skip, so consent is checked again on the next refresh.
            showBanner();
            return;
        }

        // Generate new request ID for this ad cycle
        adLogger.setRequestId(generateRequestId());
        // Every log line from here until CYCLE_END carries the request id set just above.
        logAdEvent("CYCLE_START", "Starting new ad request cycle");

        // Set before any async work so the interaction runnable and repeated calls back off until
        // showBanner finishes the cycle.
        isRequestInProgress = true;

        // Traccia se il banner era visibile prima di questa richiesta
        bannerWasPreviouslyFilled = isLoaded;

        // showBanner falls back to melsadexAd when no view is loading. Clearing it keeps the
        // previous cycle's Outbrain view from being shown again.
        melsadexAd =null;

        // Test mode for Outbrain: forza subito il fallback Outbrain
        if (AdUtils.isOutbrainTest() && MelsadexSdkGuard.isEnabled()) {
            // With no loading view, showBanner displays the Outbrain view that
            // loadOutbrainPassback creates.
            dfpLoadingBanner = null;
            logAdEvent("OUTBRAIN_TEST_MODE", "Outbrain test mode active, loading Outbrain directly");
            loadOutbrainPassback();
            return;
        }

        // AdView utilizzata per il ❝banner loading❞ dietro le quinte, in maniera asincrona
        final AdManagerAdView tmpDfpBanner = new AdManagerAdView(ctx);

        // The field tracks the pending view. showBanner promotes it to dfpBanner, and the failure
        // paths null it so showBanner falls back to Outbrain.
        dfpLoadingBanner = tmpDfpBanner;

        AdSize dfpAdSize = getAdSize();
        // The adaptive size comes first, then 300x250. The 300x600 size is added only when this
        // instance allows large formats.
        if (isLargeFormatAllowed) {
            tmpDfpBanner.setAdSizes(dfpAdSize, AdSize.MEDIUM_RECTANGLE, new AdSize(300, 600));
        } else {
            tmpDfpBanner.setAdSizes(dfpAdSize, AdSize.MEDIUM_RECTANGLE);
        }

        // Set dell'AdUnit, siamo di fronte a un formato 300x250
        if (this.adUnit != null) {
            // A null adUnit falls back to the 300x250 unit from the string resources.
            tmpDfpBanner.setAdUnitId(this.adUnit);
        } else {
            tmpDfpBanner.setAdUnitId(ctx.getString(R.string.DFP_AD_300_250_UNIT));
        }

        tmpDfpBanner.setAdListener(new AdListener() {

            // Maps codes 0 to 3 to text. Any other code gives an empty string, so the log message
            // starts with " - ".
            private String getErrorReason(int errorCode) {
                String errorReason = "";
                switch (errorCode) {
                    case 0:
                        errorReason = "Internal error";
                        break;
                    case 1:
                        errorReason = "Invalid request";
                        break;
                    case 2:
                        errorReason = "Network Error";
                        break;
                    case 3:
                        errorReason = "No fill";
                        break;
                }
                return errorReason;
            }


            @Override
            public void onAdClicked() {
                logAdEvent("CLICK", "User clicked on DFP ad");
                // After an ad click, the main activity is told to skip loading its interstitial.
                if (FragmentsManager.getInstance().getMainActivity() != null) {
                    FragmentsManager.getInstance().getMainActivity().setSkipLoadInterstitial(true);
                }
            }

            @Override
            public void onAdClosed() {
                logAdEvent("CLOSED", "DFP ad closed");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError error) {
                // Every error code goes through the same passback cascade, not only no fill.
                String reason = getErrorReason(error.getCode());
                logAdNoFill("DFP", error.getCode(), reason + " - " + error.getMessage());
                // Dropping the failed view keeps showBanner from displaying it. The AdMob passback
                // puts its own view in this field.
                dfpLoadingBanner = null;

                // Cascata fallback: AdMob → Outbrain → niente
                if (isAdMobPassbackEnabled()) {
                    logAdEvent("PASSBACK_ADMOB", "DFP failed, trying AdMob passback");
                    loadAdmobPassback();
                } else if (isOutbrainPassbackEnabled()) {
                    logAdEvent("PASSBACK_OUTBRAIN", "DFP failed, trying Outbrain passback");
                    loadOutbrainPassback();
                } else {
                    logAdEvent("NO_PASSBACK", "DFP failed, no passback available");
                    // Terminal branch: the cycle ends as no fill and the in-progress guard is
                    // released.
                    isRequestInProgress = false;
                    isLoaded = false;
                    showBanner();
                }
            }

            @Override
            public void onAdLoaded() {
                // isLoaded is set before the Prebid size lookup. Both lookup callbacks call
                // showBanner, so the banner appears once the lookup completes.
                logAdResponse("DFP", "LOADED", "adUnit=" + tmpDfpBanner.getAdUnitId());
                isRequestInProgress = false;
                isLoaded = true;

                AdViewUtils.findPrebidCreativeSize(tmpDfpBanner, new AdViewUtils.PbFindSizeListener() {
                    @Override
                    public void success(int width, int height) {
                        logAdEvent("PREBID_RESIZE", "width=" + width + ", height=" + height);
                        // Replaces the multi-size list with the single size reported for the
                        // Prebid creative, for example 300x600.
                        tmpDfpBanner.setAdSizes(new AdSize(width, height));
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
            public void onAdOpened() {
                logAdEvent("OPENED", "DFP ad opened");
            }

        });

        // Aggiorna i parametri di custom targeting
        updateParams();

        // Nasconde il banner durante il caricamento se non è in home né annidato
        if (!isHomeAdv && !isNestedAdv) {
            // INVISIBLE keeps the layout space during loading. Home and nested banners stay
            // visible, so their previous banner remains on screen until showBanner decides.
            this.setVisibility(View.INVISIBLE);
        }

        // Effettuare la richiesta
        loadAdRequest(tmpDfpBanner);
    }

    /**
     * Prepara la richiesta DFP (targeting, impostazioni Melsadex) e avvia le offerte Magnite/Amazon.
     */
    private void loadAdRequest(final AdManagerAdView bannerAdView) {
        // Create ad request.
        AdManagerAdRequest.Builder adBuilder = new AdManagerAdRequest.Builder();

        // Publisher Provided ID (utilizziamo uuid)
        String uuid = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("user_uuid", null);

        if (uuid != null) {
            // The publisher provided ID is set only when a uuid has been stored in the default
            // preferences.
            adBuilder.setPublisherProvidedId(uuid);
        }

        // Add custom parameters.
        if (parametri != null && parametri.size() > 0) {
            for (String key : parametri.keySet()) {
                // Every value is turned into a string by concatenation, so the int "start" 3 is
                // sent as "3".
                adBuilder.addCustomTargeting(key, parametri.get(key) + "");
            }
        }

        // Parametri per l'adapter custom event
        adBuilder.addCustomEventExtrasBundle(GADMAdmobBannerAdapter.class, parametri);

        // Adds the current screen's content URL to the Ad Manager request, the same URL passed to
        // Amazon, AdMob and Outbrain.
        ContentUrlMapper.setContentUrl(adBuilder, getContext());

        if (MelsadexSdkGuard.isEnabled()) {
            // The listener key links this request's mediation to this view's
            // MelsadexMediationAdapterListener, so ratio updates resize the right banner.
            MelsadexMediationSettings.Builder melsadexAdBuilder = new MelsadexMediationSettings.Builder()
                    .hideBrowserUrl()
                    .setMediationListenerKey(melsadexAdapterListenerKey)
                    .disableCrashMonitoring()
                    .pageSlotUrl(ContentUrlMapper.getContentUrl(getContext()));
            // Debug and validation modes are turned on only for test locations.
            if (AdUtils.isTestLocation()) {
                melsadexAdBuilder.enableDebug()
                        .enableValidationMode();
            }
            MelsadexMediationSettings melsadexSettings = melsadexAdBuilder.build();
            adBuilder.addNetworkExtrasBundle(MelsadexAdapter.class, melsadexSettings.toBundle());
        }

        // Either branch ends in exactly one loadAd call, with Magnite running before Amazon when
        // it is enabled.
        if (FirebaseRemoteConfigManager.getInstance().isMagniteEnabled()) {
            addMagniteBid(bannerAdView, adBuilder);
        } else {
            addAmazonBid(bannerAdView, adBuilder);
        }
    }

    private void loadAd(AdManagerAdView bannerAdView, AdManagerAdRequest.Builder builder) {
        // The builder is built only after the bids, so Prebid and APS key-values are included with
        // the custom targeting.
        AdManagerAdRequest request = builder.build();
        logAdRequest("DFP", bannerAdView.getAdUnitId());
        bannerAdView.loadAd(request);
        // One analytics event is sent for each Ad Manager request, whether or not it fills.
        AnalyticsUtils.getInstance().sendEvent("adv", "dfp medium banner request");
    }

    /**
     * Rebuilds the targeting for each cycle from the current meteo info, with an empty bundle as
     * fallback. It then adds "advcount" from the static callCounter, for example "3" for the third
     * request across all instances. "day" is added only when dayIndex is not -1.
     */
    private void updateParams() {
        // Settaggio parametri
        parametri = null;
        try {
            // Any exception here leaves parametri null, which is then replaced by an empty bundle
            // below.
            if (FragmentsManager.getInstance() != null) {
                parametri = createDFPCustomParams(FragmentsManager.getInstance().getCurrentMeteoInfo());
            }
        } catch (Exception e) {
        }

        if (parametri == null) {
            parametri = new Bundle();
        }

        // Contatore delle richieste
        parametri.putString("advcount", Integer.toString(++callCounter));

        // Indice del giorno
        if (this.dayIndex != -1) {
            parametri.putString("day", Integer.toString(this.dayIndex));
        }

    }

    private void showBanner() {
        // Common end of every cycle, whether it filled, failed or was skipped.
        isFirstRequest = false;
        canLogTimer = true;
        // Clearing the flag makes the next refresh wait for a new user interaction.
        MainActivity.setUserHasInteractedSinceLastRectangleBannerRequest(false);

        if (isLoaded) {
            // Richiesta con successo, resetta il contatore di no-fill consecutivi
            noFillConsecutiveCount = 0;

            // Rimuove il banner precedente
            this.removeAllViews();

            // The banner is wrapped and centred with 15 dp above and below.
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            int verticalMargin = Dips.asIntPixels(15, getContext());
            params.topMargin = verticalMargin;
            params.bottomMargin = verticalMargin;
            params.addRule(CENTER_IN_PARENT);
            // An AdMob or Ad Manager view is preferred over the Outbrain view. The old dfpBanner
            // was removed by removeAllViews and is destroyed here before being replaced.
            if (dfpLoadingBanner != null) {
                if (dfpBanner != null) {
                    dfpBanner.destroy();
                }
                dfpBanner = dfpLoadingBanner;
                dfpLoadingBanner = null;
                this.addView(dfpBanner, params);
                logAdEvent("BANNER_SHOWN", "DFP/AdMob banner displayed");
            } else if (melsadexAd != null) {
                // The Outbrain view also gets 5 dp on the left and right.
                int adSpacing = Dips.asIntPixels(5, getContext());
                params.leftMargin = adSpacing;
                params.rightMargin = adSpacing;
                this.addView(melsadexAd, params);
                logAdEvent("BANNER_SHOWN", "Melsadex/Outbrain banner displayed");
            }
            // VISIBLE undoes the INVISIBLE set while loading and any earlier GONE.
            this.setVisibility(View.VISIBLE);
            logAdEvent("CYCLE_END", "Ad cycle completed successfully - banner visible");
        } else {
            // Richiesta fallita, incrementa il contatore di no-fill consecutivi
            noFillConsecutiveCount++;

            // Nel banner annidato, finché non si raggiunge la soglia,
            // mantieni il banner precedente visibile
            boolean keepPreviousVisible = isNestedAdv
                    && noFillConsecutiveCount < maxNoFillConsecutiveCountBeforeHide;

            // The count is incremented before the comparison. With a threshold of 3, the first and
            // second consecutive no-fills keep the old banner and the third hides it. Non-nested
            // banners, or a threshold of 0, hide on the first no-fill.
            if (keepPreviousVisible) {
                // Mantieni il banner precedente visibile, non fare nulla
                logAdEvent("BANNER_KEPT", "No fill but keeping previous banner, consecutiveNoFill=" + noFillConsecutiveCount);
            } else {
                // Nasconde il banner
                removeAllViews();
                // GONE also frees the layout space, unlike the INVISIBLE used while loading.
                this.setVisibility(View.GONE);
                logAdEvent("BANNER_HIDDEN", "No fill - banner hidden, consecutiveNoFill=" + noFillConsecutiveCount);
            }
            logAdEvent("CYCLE_END", "Ad cycle completed with no fill");
        }

        // A single request turns rotation off. Otherwise the timer restarts only while rotation is
        // active, so a stopBannerRotation made during the cycle prevents any further refresh.
        if (isSingleRequest) {
            // Richiesta singola: nessuna rotazione
            isRotationActive = false;
        } else if (isRotationActive) {
            startTimer();
        }
    }

    private void loadAdmobPassback() {
        // The AdMob view goes into dfpLoadingBanner, so showBanner treats it like an Ad Manager
        // view and destroys it when it is replaced.
        AdView admobView = new AdView(getContext());
        dfpLoadingBanner = admobView;
        admobView.setAdSize(getAdSize());

        // This local name shadows the adUnit field. The listener below captures it for logging.
        String adUnit;
        if (isHomeAdv) {
            adUnit = FirebaseRemoteConfigManager.getInstance().getAdvAdMobPB300x250HomeAdunit();
        } else if (isNestedAdv) {
            adUnit = FirebaseRemoteConfigManager.getInstance().getAdvAdMobPB300x250ViewAdunit();
        } else {
            adUnit = FirebaseRemoteConfigManager.getInstance().getAdvAdMobPB300x250BassoAdunit();
        }

        admobView.setAdUnitId(adUnit);
        logAdRequest("ADMOB_PASSBACK", adUnit);

        AdRequest.Builder req =  new AdRequest.Builder()
                .setContentUrl(ContentUrlMapper.getContentUrl(getContext()));

        AdListener listener = new AdListener() {
            @Override
            public void onAdLoaded() {
                // Unlike the Ad Manager path, there is no Prebid size lookup: the banner is shown
                // at once.
                logAdResponse("ADMOB_PASSBACK", "LOADED", "adUnit=" + adUnit);
                isRequestInProgress = false;
                isLoaded = true;
                showBanner();
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError error) {
                logAdNoFill("ADMOB_PASSBACK", error.getCode(), error.getMessage());
                // Clearing the field lets showBanner fall back to the Outbrain view, or to
                // nothing.
                dfpLoadingBanner = null;

                // Cascata fallback: AdMob → Outbrain → niente
                if (isOutbrainPassbackEnabled()) {
                    logAdEvent("PASSBACK_OUTBRAIN", "AdMob failed, trying Outbrain passback");
                    loadOutbrainPassback();
                } else {
                    logAdEvent("NO_PASSBACK", "AdMob failed, no more passback available");
                    isRequestInProgress = false;
                    isLoaded = false;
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
        };

        admobView.setAdListener(listener);
        AdRequest request = req.build();

        // Start loading the ad in the background.
        admobView.loadAd(request);
    }

    /**
     * The Outbrain view is returned synchronously by loadAd. The cycle is marked as filled and
     * shown right away, without waiting for a placement event.
     */
    private void loadOutbrainPassback() {
        String unit;
        if (isHomeAdv) {
            unit = FirebaseRemoteConfigManager.getInstance().getAdvOutbrainPB300x250HomeAdunit();
        } else if (isNestedAdv) {
            unit = FirebaseRemoteConfigManager.getInstance().getAdvOutbrainPB300x250ViewAdunit();
        } else {
            unit = FirebaseRemoteConfigManager.getInstance().getAdvOutbrainPB300x250BassoAdunit();
        }

        logAdRequest("OUTBRAIN_PASSBACK", unit);

        android.net.Uri contentUri = null;
        // A parse failure is logged, and the config receives a null content URI.
        try {
            contentUri = android.net.Uri.parse(ContentUrlMapper.getContentUrl(getContext()));
        } catch (Exception e) {
            logAdError("OUTBRAIN_PASSBACK", "URL_PARSE_ERROR", e.getMessage());
        }

        MelsadexAdPlacementFeedConfig config = new MelsadexAdPlacementFeedConfig(
                contentUri,
                unit,
                "YOUR_OUTBRAIN_INSTALLATION_KEY",
                0,
                null,
                false,
                false,
                null,
                null,
                null
        );

        // Passing this as the events delegate routes Outbrain click events to onPlacementEvent.
        melsadexAdPlacementFeed = new MelsadexAdPlacementFeed(getContext(), config, this);
        melsadexAd = melsadexAdPlacementFeed.loadAd();
        logAdResponse("OUTBRAIN_PASSBACK", "LOADED", "adUnit=" + unit);
        isRequestInProgress = false;
        isLoaded = true;
        showBanner();
    }


    // --- Timer/Runnable methods --- //
    public void startTimer() {
        // Returns when refresh is disabled (0) or for a single request. The delay depends on the
        // last result. For example, with ad_refresh 60000 and ad_refresh_no_fill 15000, an empty
        // slot retries after 15000 ms.
        if (ad_refresh == 0 || isSingleRequest) {
            return;
        }

        int time = ad_refresh;
        if (!isLoaded) {
            adLogger.logDebug("Switch timer for no fill");
            time = ad_refresh_no_fill;
        }

        // Removes any pending runnable so only one timer is ever queued. Because this also clears
        // the flag, the next line sets it again.
        stopBannerRotation();
        isRotationActive = true;
        mainHandler.postDelayed(checkInteractionsRunnable, time);
    }

    /**
     * Same as stopBannerRotation.
     */
    private void stopTimer() {
        stopBannerRotation();
    }

    /**
     * Clears the flag so neither runDFPAds nor showBanner starts a new cycle, and removes the
     * queued runnable. A request already in flight still finishes, but its showBanner does not
     * re-arm the timer.
     */
    public void stopBannerRotation() {
        isRotationActive = false;
        mainHandler.removeCallbacks(checkInteractionsRunnable);
    }

    // --- Banner methods --- //
    public void destroy() {
        // Stops rotation first so no queued runnable starts a request on a destroyed view.
        stopBannerRotation();
        // Distrugge l'AdView per liberarne le risorse
        if (dfpBanner != null) {
            dfpBanner.destroy();
            dfpBanner = null;
        }
        removeAllViews();
        if (melsadexAdapterListener != null) {
            // Detaching by key stops Melsadex ratio callbacks from reaching this view after
            // destruction.
            MelsadexHelper.detachListener(melsadexAdapterListenerKey);
            melsadexAdapterListener = null;
        }
    }

    /**
     * Passing false resets isFirstRequest and runs a request, but does not re-enable rotation.
     * After a stop, it does nothing until startBannerRotation or performSingleRequest sets
     * isRotationActive.
     */
    public void forceStopBanner(boolean stop) {
        // Ferma o fa partire la richiesta DFP
        if (stop) {
            stopTimer();
        } else {
            isFirstRequest = true;
            runDFPAds();
        }
    }

    /**
     * The new index is picked up only by the next updateParams, so it affects the next request's
     * "day" key.
     */
    public void setDayIndex(int dayIndex) {
        if (this.dayIndex != dayIndex) {
            this.dayIndex = dayIndex;
        }
    }

    /**
     * Only the logger type is updated. The hide threshold is read only in the constructor, so a
     * view made non-nested keeps a threshold of 0.
     */
    public void setNestedAdv(boolean isNestedAdv) {
        this.isNestedAdv = isNestedAdv;
        adLogger.setBannerType(getBannerType());
    }

    public void setHomeAdv(boolean isHomeAdv) {
        this.isHomeAdv = isHomeAdv;
        adLogger.setBannerType(getBannerType());
    }

    /**
     * Restituisce true se l'ultima richiesta ha prodotto un banner visibile
     */
    public boolean isLoaded() {
        // Also true after an Outbrain passback, which is always marked as filled.
        return this.isLoaded;
    }

    /**
     * Avvia la rotazione automatica dei banner (timer di refresh).
     */
    public void startBannerRotation() {
        // Starts a request immediately rather than waiting for the timer. It does nothing if
        // rotation is already active.
        if (!isRotationActive) {
            isRotationActive = true;
            runDFPAds();
        }
    }

    @Override
    public void onPlacementEvent(@NonNull MelsadexAdPlacement<?, ?> melsadexAdPlacement,
                                 @NonNull MelsadexAdPlacementEventName melsadexAdPlacementEventName,
                                 @Nullable Map<String, ?> map) {
        // Paid and organic Outbrain clicks suppress the interstitial, just like clicks on Ad
        // Manager and AdMob ads. Other events are ignored.
        if (melsadexAdPlacementEventName == MelsadexAdPlacementEventName.CLICKED
                || melsadexAdPlacementEventName == MelsadexAdPlacementEventName.CLICKED_ORGANIC) {
            if (FragmentsManager.getInstance().getMainActivity() != null) {
                FragmentsManager.getInstance().getMainActivity().setSkipLoadInterstitial(true);
            }
        }
    }

    /**
     * Stops the timer, then runs one request with rotation re-enabled just for it. If a cycle is
     * already in flight, runDFPAds returns early, and that cycle's showBanner sees isSingleRequest
     * and turns rotation off.
     */
    public void performSingleRequest() {
        this.isSingleRequest = true;
        this.forceStopBanner(true);
        // Stopping the timer cleared the rotation flag, which runDFPAds() needs for this request.
        this.isRotationActive = true;
        this.runDFPAds();
    }

    /**
     * Receives Melsadex mediation callbacks for the key registered in the constructor. Only ratio
     * updates act on the view.
     */
    private class MelsadexMediationAdapterListener implements MelsadexAdapterListener {
        @Override
        public void adOpportunityTrackerView(@NonNull AdOpportunityTrackerView adOpportunityTrackerView) {
        }

        @Override
        public void onRatioUpdated(@NonNull AdRatio adRatio) {
            // Before the first banner is shown there is nothing to resize. Only the displayed
            // banner is resized, never the one still loading.
            if(dfpBanner == null) {
                return;
            }
            ViewGroup.LayoutParams params = dfpBanner.getLayoutParams();
            // The height is recomputed from the ratio and the banner's current measured width, and
            // the width setting is left unchanged.
            params.height = adRatio.calculateHeight(dfpBanner.getMeasuredWidth());
            dfpBanner.setLayoutParams(params);
        }
    }
}
