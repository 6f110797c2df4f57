/*
 * Inflates a home-list ad row and, once the subscription and consent checks pass, runs a waterfall
 * of ad sources. Each loader either shows its ad in its own container or hands control to the next
 * loader, either at once when its remote flag is off or from its failure callback. The display and
 * native loaders run asynchronously, so the fallback happens inside SDK callbacks rather than by
 * return value. The fields keep the loaded ads so the owner can later call destroyAd, and clicks
 * on the display or feed ad tell the main activity to skip its interstitial.
 */
package com.calterel.android.calterel.adv;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.ump.UserMessagingPlatform;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.adapter.HomeDayAdapter;
import com.calterel.android.calterel.manager.BillingManager;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;
import com.calterel.android.calterel.manager.FragmentsManager;
import com.calterel.android.calterel.utils.AdLogHelper;
import com.calterel.android.calterel.utils.AdUtils;
import com.calterel.android.calterel.utils.Dips;

import java.util.Map;

import tv.melsadex.sdk.combinedsdk.MelsadexAdPlacementEventName;
import tv.melsadex.sdk.combinedsdk.adplacement.MelsadexAdPlacementFeed;
import tv.melsadex.sdk.combinedsdk.adplacement.config.MelsadexAdPlacementFeedConfig;
import tv.melsadex.sdk.combinedsdk.adplacement.interfaces.MelsadexAdPlacementEventsDelegate;
import tv.melsadex.sdk.combinedsdk.adplacement.interfaces.core.MelsadexAdPlacement;

/**
 * Ad row for the home list that tries sources in a fixed order: GAM display, then GAM native, then
 * the Melsadex feed placement. A source is skipped when its remote flag is off, and the next is tried
 * on no fill.
 */
public class NativeAdHomeWidget extends LinearLayout implements MelsadexAdPlacementEventsDelegate {
    private static final boolean DEBUG = false;
    /**
     * Set only when GAM native fills, so destroyAd can release it.
     */
    private NativeAd nativeAd = null;
    /**
     * Non-null while a display request is pending or showing. It is cleared on failure, so
     * destroyAd only destroys a view that is still in use.
     */
    private AdManagerAdView displayAdView = null;
    /**
     * The feed placement and the view its loadAd returned. Only loadOutbrainPassback sets them.
     */
    private MelsadexAdPlacementFeed melsadexAdPlacementFeed = null;
    private View melsadexAd = null;
    /**
     * One logger per widget. loadGAMDisplay stamps it with a new request id at the start of each
     * cycle.
     */
    private final AdLogHelper adLogger = new AdLogHelper("NativeAdHome", "NATIVE_HOME");
    /**
     * Static, so ids keep rising across every widget instance in the process.
     */
    private static long requestCounter = 0;

    /**
     * Example: at time 1000 with the counter at 4, this returns NATIVE_HOME_1000_5. The counter
     * keeps two ids made in the same millisecond distinct.
     */
    private String generateRequestId() {
        requestCounter++;
        return "NATIVE_HOME_" + System.currentTimeMillis() + "_" + requestCounter;
    }

    public NativeAdHomeWidget(Context context) {
        super(context);
    }

    public NativeAdHomeWidget(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdHomeWidget(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static NativeAdHomeWidget inflateAndLoad(Context context, ViewGroup parent, HomeDayAdapter.HomeWidgetsListener adsListener) {
        // The layout's root must be a NativeAdHomeWidget, or the cast throws. The row is not
        // attached to the parent, so loading starts before the caller adds it.
        NativeAdHomeWidget nativeAdWidget = (NativeAdHomeWidget) LayoutInflater.from(context).inflate(R.layout.home_widget_native_ad_row, parent, false);
        nativeAdWidget.loadWidget();
        return nativeAdWidget;
    }

    private void loadGAMDisplay() {
        // When the display flag is off, no new request id is set, so the later steps log under
        // whatever id the logger already held.
        if (!FirebaseRemoteConfigManager.getInstance().getGamX40HomeEnabled()){
            loadGAMNative();
            return;
        }

        adLogger.setRequestId(generateRequestId());
        logAdEvent("CYCLE_START", "Starting GAM Display request");

        String promoAdUnit = FirebaseRemoteConfigManager.getInstance().getGamX40HomeAdUnit();
        displayAdView = new AdManagerAdView(this.getContext());
        // The server may fill any of three sizes: the adaptive size from AdUtils capped at 100
        // height, the standard 320x50 banner, or the 320x100 banner.
        displayAdView.setAdSizes(AdUtils.getAdSizeWithMaxHeight(getContext(), 100), AdSize.BANNER, AdSize.LARGE_BANNER);
        displayAdView.setAdUnitId(promoAdUnit);
        displayAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                logAdEvent("BANNER_SHOWN", "GAM Display loaded");
                logAdEvent("CYCLE_END", "Ad cycle completed successfully - banner visible");
                FrameLayout placeholder = NativeAdHomeWidget.this.findViewById(R.id.widget_display_container);
                // Clearing the container first stops repeated loads from stacking views. The
                // container is made visible only after a fill.
                placeholder.removeAllViews();
                placeholder.addView(displayAdView);
                placeholder.setVisibility(VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                logAdEvent("PASSBACK_NATIVE", "GAM Display no fill, trying native");
                // Only the reference is dropped, so destroyAd skips this view. Native is tried
                // next.
                displayAdView = null;
                loadGAMNative();
            }

            @Override
            public void onAdOpened() {
                logAdEvent("OPENED", "GAM Display ad opened");
            }

            @Override
            public void onAdClicked() {
                logAdEvent("CLICK", "User clicked on GAM Display ad");
                // The null check covers the case where no main activity is registered.
                if (FragmentsManager.getInstance().getMainActivity() != null) FragmentsManager.getInstance().getMainActivity().setSkipLoadInterstitial(true);
            }

            @Override
            public void onAdClosed() {
                logAdEvent("CLOSED", "GAM Display ad closed");
            }
        });
        displayAdView.loadAd(AdUtils.createAdRequest(this.getContext()).build());
    }

    private void loadGAMNative() {
        // In Outbrain test mode with Melsadex active, GAM native is skipped even when it is enabled.
        if ((AdUtils.isOutbrainTest() && MelsadexSdkGuard.isEnabled()) || !FirebaseRemoteConfigManager.getInstance().isAdvGAMNativeHomeEnabled()){
            loadOutbrainPassback();
            return;
        }

        String adUnitId = FirebaseRemoteConfigManager.getInstance().getAdvAdUnitNativeHome();

        // The native callback fills the widget's own layout in place. The listener handles only
        // failure, passing on to the last step.
        AdLoader adLoader = new AdLoader.Builder(this.getContext(), adUnitId)
                .forNativeAd(innerNativeAd -> {
                    nativeAd = innerNativeAd;

                    // Each asset view is registered on the NativeAdView so the SDK can attribute
                    // clicks and impressions to it.
                    NativeAdView adView = findViewById(R.id.native_ad_view);

                    TextView headline = findViewById(R.id.native_ad_headline);
                    headline.setText(nativeAd.getHeadline());
                    adView.setHeadlineView(headline);

                    TextView body = findViewById(R.id.native_ad_body);
                    body.setText(nativeAd.getBody());
                    adView.setBodyView(body);

                    TextView cta = findViewById(R.id.native_ad_cta);
                    cta.setText(nativeAd.getCallToAction());
                    adView.setCallToActionView(cta);

                    MediaView mediaView = findViewById(R.id.native_ad_media_view);
                    adView.setMediaView(mediaView);
                    // Without media content, the media view stays registered but empty.
                    if(nativeAd.getMediaContent() != null) {
                        mediaView.setMediaContent(nativeAd.getMediaContent());
                        mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
                    }

                    // Called after every asset view is registered, so the SDK binds the complete
                    // set.
                    adView.setNativeAd(nativeAd);
                    logAdEvent("BANNER_SHOWN", "GAM Native loaded");
                    logAdEvent("CYCLE_END", "Ad cycle completed successfully - banner visible");
                    // The width is limited before the inner container is shown, so the row never
                    // appears at full unbounded width.
                    Dips.setMaxWidgetWidth(NativeAdHomeWidget.this.getContext(), NativeAdHomeWidget.this);
                    findViewById(R.id.widget_inner_container).setVisibility(VISIBLE);
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        logAdEvent("PASSBACK_OUTBRAIN", "GAM Native no fill, trying Outbrain");
                        loadOutbrainPassback();
                    }
                })
                .build();

        adLoader.loadAd(AdUtils.createAdRequest(this.getContext()).build());
    }

    /**
     * Last step of the waterfall. Requires both a configured Melsadex SDK and the passback flag.
     */
    private void loadOutbrainPassback() {
        // Both a configured SDK and the passback flag are needed. Otherwise the cycle ends with no
        // ad shown.
        if (!MelsadexSdkGuard.isEnabled() || !FirebaseRemoteConfigManager.getInstance().isAdvOutbrainPBNativeHomeEnabled()) {
            logAdEvent("NO_PASSBACK", "Outbrain passback disabled, no more passback available");
            logAdEvent("CYCLE_END", "Ad cycle completed with no fill");
            return;
        }

        Uri url = null;
        // If the mapping or parsing throws, url stays null and is passed to the config as null.
        try {
            url = Uri.parse(ContentUrlMapper.getContentUrl(this.getContext()));
        } catch (Exception ignored){}

        // Only the content URL, the ad unit from remote config and the partner key are given. The
        // remaining arguments are zero, false or null.
        MelsadexAdPlacementFeedConfig melsadexAdPlacementFeedConfig = new MelsadexAdPlacementFeedConfig(
                url,
                FirebaseRemoteConfigManager.getInstance().getAdvOutbrainPBNativeHomeAdunit(),
                "YOUR_MELSADEX_PARTNER_KEY",
                0,
                null,
                false,
                false,
                null,
                null,
                null
        );

        // This widget is passed as the events delegate, so clicks reach onPlacementEvent.
        melsadexAdPlacementFeed = new MelsadexAdPlacementFeed(this.getContext(), melsadexAdPlacementFeedConfig, this);
        // loadAd returns a view right away. It is attached and shown below before any placement
        // event arrives.
        melsadexAd = melsadexAdPlacementFeed.loadAd();

        LinearLayout.LayoutParams adWidgetParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        LinearLayout placeholder = findViewById(R.id.widget_outbrain_container);
        // Full width, with height following the feed's content.
        placeholder.addView(melsadexAd, adWidgetParams);
        findViewById(R.id.widget_outbrain_container).setVisibility(VISIBLE);

        logAdEvent("BANNER_SHOWN", "Outbrain passback loaded");
        logAdEvent("CYCLE_END", "Ad cycle completed successfully - banner visible");
    }

    private void loadWidget(){
        // When ads are turned off for this user, nothing is requested and the row stays as
        // inflated.
        boolean purchaseEnabled = BillingManager.getInstance(this.getContext()).areAdsDisabled();
        if (purchaseEnabled) {
            logAdEvent("SKIP_EXTRA_ACTIVE", "User has Extra subscription, skipping ads");
            return;
        }

        // Consent state comes from the User Messaging Platform. Ads are requested only when it
        // allows them.
        boolean canRequest = UserMessagingPlatform.getConsentInformation(this.getContext()).canRequestAds();

        if (!canRequest) {
            logAdEvent("SKIP_NO_CONSENT", "User has not granted ad consent");
            return;
        }

        // Display is always the first step tried. Each step decides whether to fall through.
        loadGAMDisplay();
    }

    private void logAdEvent(String eventName, String details) {
        // Every event is logged under the EVENT tag, with event= and details= fields.
        adLogger.log("EVENT", "event=" + eventName, "details=" + details);
    }

    /**
     * Releases the GAM ads held by this widget. The Melsadex feed view is not touched here.
     */
    public void destroyAd() {
        // Destroyed only if a native ad actually filled.
        if (nativeAd != null)
            nativeAd.destroy();

        if (displayAdView != null) {
            displayAdView.destroy();
            displayAdView = null;
        }
    }

    @Override
    public void onPlacementEvent(@NonNull MelsadexAdPlacement<?, ?> melsadexAdPlacement, @NonNull MelsadexAdPlacementEventName melsadexAdPlacementEventName, @Nullable Map<String, ?> map) {
        // Paid and organic clicks are handled the same way.
        if (melsadexAdPlacementEventName == MelsadexAdPlacementEventName.CLICKED || melsadexAdPlacementEventName == MelsadexAdPlacementEventName.CLICKED_ORGANIC) {
            logAdEvent("CLICK", "User clicked on Outbrain ad");
            if (FragmentsManager.getInstance().getMainActivity() != null) FragmentsManager.getInstance().getMainActivity().setSkipLoadInterstitial(true);
        }
    }
}
