/*
 * Loads an ad-manager banner for the middle-swipe slot and hosts it in a fragment page that has
 * left and right arrows. The static loadAd first runs a chain of gates: ads disabled by billing,
 * no consent, the remote-config switch, an interstitial or middle swipe already shown this
 * session, and the wait time since the last impression. It reports any skip through
 * listener.onAdFailedToLoad. If every gate passes, it builds the banner and, when Magnite is
 * enabled, fetches Prebid demand first; either path then runs an Amazon APS bid, which finally
 * loads the banner with the merged targeting. The caller gets the loaded view through onAdLoaded,
 * passes it to a fragment instance with setAdView and then calls showAd once that fragment's view
 * exists.
 */
package com.calterel.android.calterel.adv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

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
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.calterel.android.calterel.MainActivity;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.manager.BillingManager;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.utils.AdLogHelper;
import com.calterel.android.calterel.utils.AdUtils;

import java.util.List;
import java.util.Map;

import org.prebid.mobile.BannerAdUnit;
import org.prebid.mobile.addendum.AdViewUtils;
import org.prebid.mobile.addendum.PbFindSizeError;
import org.prebid.mobile.rendering.models.AdPosition;

@SuppressWarnings("NullableProblems")
public class AdMiddleSwipeFragment extends Fragment {

  private static String TAG = "WeatherMiddleSwipeAdView";
  /**
   * Incremented by every generated request id, so two ids created in the same millisecond still
   * differ.
   */
  private static long requestCounter = 0;
  /**
   * Shared by all cycles; its request id is replaced at each cycle start, so later log lines carry
   * the id of the most recent cycle.
   */
  private static final AdLogHelper adLogger = new AdLogHelper(TAG, "MIDDLE_SWIPE");

  /**
   * Set by setAdView and added to the page container by showAd.
   */
  private AdManagerAdView adView = null;
  private AdMiddleSwipeNavigationListener navigationListener = null;
  /**
   * Makes showAd add the banner to the container at most once per fragment instance.
   */
  private boolean adShown = false;

  /**
   * The third request of a process yields "MIDDLE_SWIPE_<current millis>_3".
   */
  private static String generateRequestId() {
    return "MIDDLE_SWIPE_" + System.currentTimeMillis() + "_" + (++requestCounter);
  }

  /**
   * Each failed gate calls onAdFailedToLoad once and returns before any view is created. After the
   * request starts, the listener is driven by ad SDK callbacks.
   */
  public static void loadAd(MainActivity context, @NonNull AdMiddleSwipeListener listener) {

    if (BillingManager.getInstance(context).areAdsDisabled()) {
      logAdEvent("SKIP_PLUS_OR_EXTRA", "User has Plus build or Extra subscription, skipping ads");
      listener.onAdFailedToLoad();
      return;
    }

    ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(context);
    if (!consentInformation.canRequestAds()) {
      logAdEvent("SKIP_NO_CONSENT", "User has not granted ad consent");
      listener.onAdFailedToLoad();
      return;
    }

    if (!FirebaseRemoteConfigManager.getInstance().isAdvMiddleSwipeEnabled()) {
      logAdEvent("SKIP_DISABLED", "Middle swipe ad is disabled via remote config");
      listener.onAdFailedToLoad();
      return;
    }

    if (context.isShownInterstitialOrMiddleSwipe()) {
      logAdEvent("SKIP_ALREADY_SHOWN", "Interstitial or middle swipe already shown in session");
      listener.onAdFailedToLoad();
      return;
    }

    // The wait comes from remote config in seconds, while the stored show time is in epoch
    // milliseconds, or -1 if no show was ever stored.
    long adsWaitTimeSeconds = FirebaseRemoteConfigManager.getInstance().getAdvMiddleSwipeWait();
    long lastAdShowedTime = getLastAdShowedTime(context);
    long currTime = System.currentTimeMillis();
    long timeDiff = currTime - lastAdShowedTime;

    // With a 300 s wait and a show 120 s ago, timeDiff is 120000 and the limit is 300000, so the
    // ad is skipped. lastAdShowedTime > 0 lets the first ever request through, and test locations
    // bypass the wait entirely.
    if (!AdUtils.isTestLocation() && lastAdShowedTime > 0 && timeDiff < (adsWaitTimeSeconds * 1000L)) {
      logAdEvent("SKIP_WAIT_TIME", "Wait time not elapsed, waitSeconds=" + adsWaitTimeSeconds + ", elapsed=" + (timeDiff / 1000) + "s");
      listener.onAdFailedToLoad();
      return;
    }

    // The id is set before the first cycle log line, so every line of this cycle carries it.
    adLogger.setRequestId(generateRequestId());
    logAdEvent("CYCLE_START", "Starting new ad request cycle");

    // The banner accepts either the adaptive size from AdUtils.getAdSize or a 300x250 medium
    // rectangle. The Prebid resize step may later narrow it to one size.
    final AdManagerAdView tmpDfpBanner = new AdManagerAdView(context);
    tmpDfpBanner.setAdSizes(AdUtils.getAdSize(context, 2f), AdSize.MEDIUM_RECTANGLE);
    tmpDfpBanner.setAdUnitId(FirebaseRemoteConfigManager.getInstance().getAdvMiddleSwipeAdUnit());

    tmpDfpBanner.setAdListener(new AdListener() {

      // Only four known codes get a label; any other code yields an empty string, so the no-fill
      // log then shows just " - " plus the SDK message.
      private String getErrorReason(int errorCode) {
        switch (errorCode) {
          case AdRequest.ERROR_CODE_INTERNAL_ERROR:
            return "Internal error";
          case AdRequest.ERROR_CODE_INVALID_REQUEST:
            return "Invalid request";
          case AdRequest.ERROR_CODE_NETWORK_ERROR:
            return "Network Error";
          case AdRequest.ERROR_CODE_NO_FILL:
            return "No fill";
        }
        return "";
      }

      @Override
      public void onAdClosed() {
        adLogger.logDebug("onAdClosed");
        logAdEvent("CLOSED", "DFP ad closed");
      }

      @Override
      public void onAdFailedToLoad(@NonNull LoadAdError adError) {
        String errorReason = getErrorReason(adError.getCode());
        String msg = String.format("Ad failed to load: %s", errorReason);
        adLogger.logDebug(msg);
        logAdNoFill("DFP", adError.getCode(), errorReason + " - " + adError.getMessage());
        listener.onAdFailedToLoad();
      }

      @Override
      public void onAdImpression() {
        adLogger.logDebug("onAdImpression");
        logAdEvent("IMPRESSION", "Ad impression registered");
        // The timestamp is stored before the listener is notified, and it is what the wait-time
        // gate reads on the next loadAd.
        setAdShowed(context);
        listener.onAdShown();
      }

      @Override
      public void onAdOpened() {
        adLogger.logDebug("onAdOpened");
        logAdEvent("OPENED", "DFP ad opened");
      }

      // Sets the activity's skip-load-interstitial flag after a click, but only when the manager
      // still holds a main activity.
      @Override
      public void onAdClicked() {
        logAdEvent("CLICK", "User clicked on DFP ad");
        if (FragmentsManager.getInstance().getMainActivity() != null) {
          FragmentsManager.getInstance().getMainActivity().setSkipLoadInterstitial(true);
        }
      }

      @Override
      public void onAdLoaded() {
        adLogger.logDebug("Ad loaded");
        logAdResponse("DFP", "LOADED", "adUnit=" + tmpDfpBanner.getAdUnitId());

        // The session flag is checked again because an interstitial may have been shown while this
        // banner was loading; in that case the loaded banner is dropped and reported as a failure.
        if (context.isShownInterstitialOrMiddleSwipe()) {
          logAdEvent("SKIP_ALREADY_SHOWN_POST_LOAD", "Interstitial shown while ad was loading, discarding");
          listener.onAdFailedToLoad();
        } else {
          // The session slot is claimed before the asynchronous resize, so other ad paths see it
          // as taken at once.
          context.setShownInterstitialOrMiddleSwipe(true);

          // On success the banner is fixed to the creative's width and height; on failure the
          // original sizes remain. Either branch calls onAdLoaded exactly once.
          AdViewUtils.findPrebidCreativeSize(tmpDfpBanner, new AdViewUtils.PbFindSizeListener() {
            @Override
            public void success(int width, int height) {
              logAdEvent("PREBID_RESIZE", "width=" + width + ", height=" + height);
              tmpDfpBanner.setAdSizes(new AdSize(width, height));
              listener.onAdLoaded(tmpDfpBanner);
            }

            @Override
            public void failure(@NonNull PbFindSizeError error) {
              logAdEvent("PREBID_RESIZE_SKIP", "No Prebid creative found");
              listener.onAdLoaded(tmpDfpBanner);
            }
          });
        }
      }
    });

    adLogger.logDebug("Start request");
    // Both bidders write their targeting into this one builder, and it is built only in the Amazon
    // callbacks, so the ad request includes every bid that has arrived by then.
    AdManagerAdRequest.Builder builder = AdUtils.createAdRequest(context);

    if (FirebaseRemoteConfigManager.getInstance().isMagniteEnabled()) {
      addMagniteBid(tmpDfpBanner, builder);
    } else {
      addAmazonBid(tmpDfpBanner, builder);
    }
  }

  /**
   * Sets the content URL and schain as global custom attributes on AdRegistration, then requests
   * one 300x250 slot. Both the failure and the success callback load the banner, so a failed bid
   * never blocks the ad request. Bid key/value lists become custom targeting only when adCount is
   * above zero.
   */
  private static void addAmazonBid(AdManagerAdView bannerAdView, AdManagerAdRequest.Builder builder) {
    AdRegistration.addCustomAttribute("contentURL", ContentUrlMapper.getContentUrl(bannerAdView.getContext()));
    AdRegistration.addCustomAttribute("schain", FirebaseRemoteConfigManager.getInstance().getAmazonSchainAttribute());
    String amazonSlot = FirebaseRemoteConfigManager.getInstance().getAmazonMiddleSwipeAdunit();
    logBidRequest("AMAZON_APS", amazonSlot);
    DTBAdRequest loader = new DTBAdRequest(new DTBAdNetworkInfo(DTBAdNetwork.GOOGLE_AD_MANAGER));
    loader.setSizes(new DTBAdSize(300, 250, amazonSlot));
    loader.loadAd(new DTBAdCallback() {
      @Override
      public void onFailure(AdError adError) {
        logBidResponse("AMAZON_APS", "FAILURE", "errorCode=" + adError.getCode() + ", message=" + adError.getMessage());
        logAdRequest("DFP", bannerAdView.getAdUnitId());
        bannerAdView.loadAd(builder.build());
      }

      @Override
      public void onSuccess(DTBAdResponse dtbAdResponse) {
        int adCount = dtbAdResponse.getAdCount();
        logBidResponse("AMAZON_APS", "SUCCESS", "adCount=" + adCount);
        if (adCount > 0) {
          for (Map.Entry<String, List<String>> stringListEntry : dtbAdResponse.getDefaultDisplayAdsRequestCustomParams().entrySet()) {
            builder.addCustomTargeting(stringListEntry.getKey(), stringListEntry.getValue());
          }
        }
        logAdRequest("DFP", bannerAdView.getAdUnitId());
        bannerAdView.loadAd(builder.build());
      }
    });
  }

  /**
   * Builds a 300x250 above-the-fold Prebid unit whose gpid is derived from the banner's ad unit
   * id, and refreshes the global ORTB config before fetching. fetchDemand writes its targeting
   * into the builder. Whatever the result code, the Amazon step runs next and performs the actual
   * load.
   */
  private static void addMagniteBid(AdManagerAdView bannerAdView, AdManagerAdRequest.Builder builder) {
    BannerAdUnit bannerAdUnit = new BannerAdUnit(MagniteAdUnits.BANNER_MIDDLE_SWIPE, 300, 250);
    bannerAdUnit.setBannerParameters(MagniteAdUnits.createBannerParameters());
    bannerAdUnit.setAdPosition(AdPosition.ABOVE_THE_FOLD);
    bannerAdUnit.setGpid(MagniteAdUnits.toGpid(bannerAdView.getAdUnitId()));

    MagniteAdUnits.updateGlobalOrtbConfig(bannerAdView.getContext());
    bannerAdUnit.fetchDemand(builder,
        resultCode -> {
          adLogger.logDebug("Prebid result code: " + resultCode);
          addAmazonBid(bannerAdView, builder);
        });
  }

  // Logging helpers
  private static void logAdEvent(String event, String details) {
    adLogger.log("EVENT", "event=" + event, "details=" + details);
  }

  private static void logAdRequest(String network, String adUnit) {
    adLogger.log("REQUEST", "network=" + network, "adUnit=" + adUnit);
  }

  private static void logAdResponse(String network, String status, String details) {
    adLogger.log("RESPONSE", "network=" + network, "status=" + status, "details=" + details);
  }

  private static void logAdNoFill(String network, int errorCode, String reason) {
    adLogger.log("NO_FILL", "network=" + network, "errorCode=" + errorCode, "errorMessage=" + reason);
  }

  private static void logBidRequest(String bidder, String adUnitId) {
    adLogger.log("BID_REQUEST", "bidder=" + bidder, "adUnit=" + adUnitId);
  }

  private static void logBidResponse(String bidder, String status, String details) {
    adLogger.log("BID_RESPONSE", "bidder=" + bidder, "status=" + status, "details=" + details);
  }

  /**
   * Uses the same preference file and key that getLastAdShowedTime reads. apply writes
   * asynchronously, but the in-memory value is updated at once.
   */
  private static void setAdShowed(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("native_ad_fullscreen", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putLong("last_ad_showed_time", System.currentTimeMillis());
    editor.apply();
  }

  /**
   * Returns -1 when no show was ever stored, which the wait gate treats as no earlier show.
   */
  private static long getLastAdShowedTime(Context context) {
    return context.getSharedPreferences("native_ad_fullscreen", Context.MODE_PRIVATE).getLong("last_ad_showed_time", -1);
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_ad_middle_swipe, container, false);

    // The left arrow scrolls with true and the right arrow with false. A navigation listener must
    // be set before the first click.
    view.findViewById(R.id.middle_swipe_arrow_left).setOnClickListener(v -> navigationListener.performScroll(true));
    view.findViewById(R.id.middle_swipe_arrow_right).setOnClickListener(v -> navigationListener.performScroll(false));

    return view;
  }

  public void setAdView(AdManagerAdView adView) {
    this.adView = adView;
  }

  public void setNavigationListener(AdMiddleSwipeNavigationListener navigationListener) {
    this.navigationListener = navigationListener;
  }

  /**
   * Does nothing until onCreateView has produced the view. An early call leaves adShown false, so
   * a later call can still add the banner. setAdView must come first.
   */
  public void showAd() {
    if (getView() != null && !adShown) {
      adShown = true;
      FrameLayout container = getView().findViewById(R.id.middle_swipe_container);
      container.addView(adView);
    }
  }

  /**
   * Implemented by the page host to move the pager when an arrow is tapped.
   */
  public interface AdMiddleSwipeNavigationListener {
    void performScroll(boolean left);
  }

  /**
   * Receives exactly one of onAdLoaded or onAdFailedToLoad per loadAd call that reaches the
   * request stage, and onAdShown on impression.
   */
  public interface AdMiddleSwipeListener {
    void onAdLoaded(AdManagerAdView adManagerAdView);

    void onAdFailedToLoad();

    void onAdShown();
  }

}
