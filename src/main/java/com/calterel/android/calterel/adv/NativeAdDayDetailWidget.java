/*
 * Fills one day-detail row with at most one ad, trying each source in turn until one fills.
 * loadWidget first checks the ad-free subscription and the ad consent, then starts the chain. Each
 * step either shows its view and hides the feed container, or hands control to the next step from
 * its disabled branch or failure callback: loadGAMDisplay, then loadGAMNative, then
 * loadOutbrainPassback. The fields keep the loaded ads so destroyAd can release them later. Clicks
 * on any source tell the main activity to skip its interstitial.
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
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.ump.UserMessagingPlatform;
import com.calterel.android.calterel.R;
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
 * Ad waterfall for the day-detail row: GAM Display (x40 test), then GAM Native, then an Outbrain
 * feed through the Melsadex SDK. Each step runs only when the previous one is disabled or fails to
 * fill. When nothing fills, the Outbrain container is hidden so the row takes no space.
 */
public class NativeAdDayDetailWidget extends LinearLayout implements MelsadexAdPlacementEventsDelegate {

    private static final boolean DEBUG = false;
    /**
     * Set only by the native ad callback and read by destroyAd.
     */
    private NativeAd nativeAd = null;
    /**
     * Created only when the display step runs; it is set back to null on a display failure or in
     * destroyAd.
     */
    private AdManagerAdView displayAdView = null;
    private MelsadexAdPlacementFeed melsadexAdPlacementFeed = null;
    /**
     * The view returned by the feed placement, added to widget_outbrain_container.
     */
    private View melsadexAd = null;
    private final AdLogHelper adLogger = new AdLogHelper("NativeAdDayDetail", "NATIVE_DAY_DETAIL");
    /**
     * Static, so the count is shared by every widget in the process. This keeps request IDs
     * distinct even when two requests start in the same millisecond.
     */
    private static long requestCounter = 0;

    public NativeAdDayDetailWidget(Context context) {
        super(context);
    }

    public NativeAdDayDetailWidget(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdDayDetailWidget(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Helper method to generate unique request ID
     */
    private String generateRequestId() {
        requestCounter++;
        // If the counter was 2 before this call, the ID is "NATIVE_DAY_<current millis>_3".
        return "NATIVE_DAY_" + System.currentTimeMillis() + "_" + requestCounter;
    }

    /**
     * Helper method to hide Outbrain container when no fill
     */
    private void hideOutbrainContainer() {
        // Called on every path that ends the chain, including the display and native successes, so
        // the feed container stays visible only when the feed itself ran.
        View outbrainContainer = this.findViewById(R.id.widget_outbrain_container);
        outbrainContainer.setVisibility(View.GONE);
    }

    @NonNull
    public static NativeAdDayDetailWidget inflateAndLoad(Context context, ViewGroup viewGroup) {
        // The layout root must be this class for the cast to work. attachToRoot is false, so the
        // caller must add the returned widget to viewGroup itself. Loading starts before that
        // happens, and the callbacks find child views through this widget, not its parent.
        NativeAdDayDetailWidget widget = (NativeAdDayDetailWidget) LayoutInflater.from(context).inflate(R.layout.day_detail_widget_native_ad_row, viewGroup, false);
        widget.loadWidget();
        return widget;
    }

    /**
     * First link of the chain; when the remote-config flag is off it falls straight through to the
     * native step.
     */
    private void loadGAMDisplay() {
        // Check if Display ABTest (x40) is enabled
        if (!FirebaseRemoteConfigManager.getInstance().getGamX40DetailEnabled()) {
            // Skip to next in chain (GAM Native)
            loadGAMNative();
            return;
        }

        // Only this path assigns a fresh request ID. When the display test is off, the native and
        // feed events are logged without a new ID from this method.
        adLogger.setRequestId(generateRequestId());
        logAdEvent("CYCLE_START", "Starting GAM Display request");

        // Get Display Ad Unit from Remote Config
        String adUnitDisplay = FirebaseRemoteConfigManager.getInstance().getGamX40DetailAdUnit();

        // Create AdManagerAdView
        displayAdView = new AdManagerAdView(getContext());
        // Lists several sizes so the server can return any of them. The adaptive size is capped at
        // 100dp high, the same height as LARGE_BANNER.
        displayAdView.setAdSizes(
            AdUtils.getAdSizeWithMaxHeight(getContext(), 100), // Dynamic width, max 100dp height
            AdSize.BANNER,                                      // 320x50
            AdSize.LARGE_BANNER                                 // 320x100
        );
        displayAdView.setAdUnitId(adUnitDisplay);
        displayAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                logAdEvent("CLICK", "User clicked on GAM Display ad");
                // The main activity may be absent; in that case the click is only logged.
                if (FragmentsManager.getInstance().getMainActivity() != null) {
                    FragmentsManager.getInstance().getMainActivity().setSkipLoadInterstitial(true);
                }
            }

            @Override
            public void onAdClosed() {
                logAdEvent("CLOSED", "GAM Display ad closed");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                // The view was never attached to a container, and clearing the field means
                // destroyAd will skip it.
                logAdEvent("PASSBACK_NATIVE", "GAM Display no fill, trying native");
                // Clean up failed display ad
                displayAdView = null;
                // Fallback: GAM Display failed → try GAM Native
                loadGAMNative();
            }

            @Override
            public void onAdLoaded() {
                logAdEvent("BANNER_SHOWN", "GAM Display loaded");
                logAdEvent("CYCLE_END", "Ad cycle completed successfully - banner visible");
                // The view is attached only on a fill. Any earlier child is removed first so
                // reloads do not stack banners.
                FrameLayout displayContainer = NativeAdDayDetailWidget.this.findViewById(R.id.widget_display_container);
                displayContainer.removeAllViews();
                displayContainer.addView(displayAdView);
                displayContainer.setVisibility(VISIBLE);
                // Hide Outbrain container
                hideOutbrainContainer();
            }

            @Override
            public void onAdOpened() {
                logAdEvent("OPENED", "GAM Display ad opened");
            }
        });

        // Load the ad
        displayAdView.loadAd(AdUtils.createAdRequest(getContext()).build());
    }

    private void loadGAMNative() {
        // Go straight to Outbrain if the Outbrain test is active, or native day detail is disabled in config
        if (    (AdUtils.isOutbrainTest() && MelsadexSdkGuard.isEnabled()) ||
                (!FirebaseRemoteConfigManager.getInstance().isAdvGAMNativeDayDetailEnabled())) {
            loadOutbrainPassback();
            return;
        }
        String adUnitNativeDayDetail = FirebaseRemoteConfigManager.getInstance().getAdvAdUnitNativeDayDetail();
        AdLoader adLoader = new AdLoader.Builder(getContext(), adUnitNativeDayDetail)
                .forNativeAd(ad -> {
                    nativeAd = ad;
                    // The native views are already in the inflated layout; this callback only
                    // fills them and registers them with the NativeAdView.
                    NativeAdView adView = (NativeAdView) findViewById(R.id.native_ad_view);

                    // Headline
                    TextView ad_view_headline = (TextView) findViewById(R.id.native_ad_headline);
                    ad_view_headline.setText(nativeAd.getHeadline());
                    adView.setHeadlineView(ad_view_headline);

                    // Body
                    TextView ad_view_body = (TextView) findViewById(R.id.native_ad_body);
                    ad_view_body.setText(nativeAd.getBody());
                    adView.setBodyView(ad_view_body);

                    // CTA Button
                    TextView ad_cta = (TextView) findViewById(R.id.native_ad_cta);
                    ad_cta.setText(nativeAd.getCallToAction());
                    adView.setCallToActionView(ad_cta);

                    // MediaView (video/image)
                    MediaView mediaView = findViewById(R.id.native_ad_media_view);
                    adView.setMediaView(mediaView);
                    // Without media content the MediaView stays registered but shows nothing.
                    if (nativeAd.getMediaContent() != null) {
                        mediaView.setMediaContent(nativeAd.getMediaContent());
                        mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
                    }

                    // Called after all asset views are registered, so the native ad is bound to
                    // the complete view.
                    adView.setNativeAd(nativeAd);

                    logAdEvent("BANNER_SHOWN", "GAM Native loaded");
                    logAdEvent("CYCLE_END", "Ad cycle completed successfully - banner visible");

                    // Limit the widget width
                    Dips.setMaxWidgetWidth(getContext(), NativeAdDayDetailWidget.this);
                    // Show native container
                    findViewById(R.id.widget_inner_container).setVisibility(View.VISIBLE);
                    // Hide Outbrain container
                    hideOutbrainContainer();
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        logAdEvent("PASSBACK_OUTBRAIN", "GAM Native no fill, trying Outbrain");
                        // Fallback: GAM Native failed → try Outbrain
                        loadOutbrainPassback();
                    }
                })
                .build();
        // Each step builds its own request from AdUtils, so no request object is shared between
        // steps.
        adLoader.loadAd(AdUtils.createAdRequest(getContext()).build());
    }

    /**
     * Last link of the chain. Each early return logs the end of the cycle and hides the container,
     * so the row takes no space.
     */
    private void loadOutbrainPassback() {
        // passback to Outbrain: only if SDK Melsadex is enabled + Firebase Remote Config flag enabled
        if (    (!MelsadexSdkGuard.isEnabled()) ||
                (!FirebaseRemoteConfigManager.getInstance().isAdvOutbrainPBNativeDay0Enabled())) {
            logAdEvent("NO_PASSBACK", "Outbrain passback disabled, no more passback available");
            logAdEvent("CYCLE_END", "Ad cycle completed with no fill");
            // Hide Outbrain container when no passback available
            hideOutbrainContainer();
            return;
        }
        String outbrainPBNativeDay0Adunit = FirebaseRemoteConfigManager.getInstance().getAdvOutbrainPBNativeDay0Adunit();
        // A null or blank widget ID ends the chain the same way as a disabled flag.
        if (outbrainPBNativeDay0Adunit == null || outbrainPBNativeDay0Adunit.trim().isEmpty()) {
            logAdEvent("NO_PASSBACK", "Outbrain widget id missing, no more passback available");
            logAdEvent("CYCLE_END", "Ad cycle completed with no fill");
            hideOutbrainContainer();
            return;
        }
        Uri url = null;
        try {
            // If looking up or parsing the content URL throws, url stays null and the feed config
            // gets null in its place.
            url = Uri.parse(ContentUrlMapper.getContentUrl(getContext()));
        } catch (Exception e) {
        }
        MelsadexAdPlacementFeedConfig config = new MelsadexAdPlacementFeedConfig(
            url,
            outbrainPBNativeDay0Adunit,
            "YOUR_OUTBRAIN_PARTNER_KEY",
            0,
            null,
            false,
            false,
            null,
            null,
            null
        );

        // Create the feed placement and load its ad view
        melsadexAdPlacementFeed = new MelsadexAdPlacementFeed(
            getContext(),
            config,
            this
        );

        // Passing this widget as the delegate routes the placement's events to onPlacementEvent.
        melsadexAd = melsadexAdPlacementFeed.loadAd();
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        // Full width and content height, so the feed grows vertically inside the container.
        LinearLayout.LayoutParams cdLayout = new LinearLayout.LayoutParams(width, height);
        ((LinearLayout)this.findViewById(R.id.widget_outbrain_container)).addView(melsadexAd, cdLayout);

        ((LinearLayout)this.findViewById(R.id.widget_outbrain_container)).setVisibility(VISIBLE);


        // The fill is logged as soon as the view is added, not on a callback from the placement.
        logAdEvent("BANNER_SHOWN", "Outbrain passback loaded");
        logAdEvent("CYCLE_END", "Ad cycle completed successfully - banner visible");
    }

    private void loadWidget() {
        // Check ad-free status
        if (BillingManager.getInstance(getContext()).areAdsDisabled()) {
            // The subscription check runs before the consent check, so subscribers are logged with
            // SKIP_EXTRA_ACTIVE whatever their consent state is.
            logAdEvent("SKIP_EXTRA_ACTIVE", "User has Extra subscription, skipping ads");
            hideOutbrainContainer();
            return;
        }

        // Check user consent
        boolean canRequestAds = UserMessagingPlatform.getConsentInformation(getContext()).canRequestAds();
        // Uses the consent SDK's canRequestAds result; when it is false no ad request of any kind
        // is made.
        if (!canRequestAds) {
            logAdEvent("SKIP_NO_CONSENT", "User has not granted ad consent");
            hideOutbrainContainer();
            return;
        }

        // Start the chain: Always begin with GAM Display
        loadGAMDisplay();
    }

    /**
     * Helper method for consistent logging
     */
    private void logAdEvent(String event, String details) {
        // Each entry is logged with the tag "EVENT" and the fields "event=…" and "details=…", so
        // events can be filtered by name.
        adLogger.log("EVENT", "event=" + event, "details=" + details);
    }

    /**
     * Releases the native ad and the display view this widget still holds. displayAdView is set
     * back to null, so a repeated call skips the display view.
     */
    public void destroyAd() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        // Destroy display ad if exists
        if (displayAdView != null) {
            displayAdView.destroy();
            displayAdView = null;
        }
    }

    @Override
    public void onPlacementEvent(@NonNull MelsadexAdPlacement<?, ?> placement, @NonNull MelsadexAdPlacementEventName eventName, @Nullable Map<String, ?> extraData) {
        // CLICKED and CLICKED_ORGANIC are handled the same way; every other placement event is
        // ignored.
        if (eventName == MelsadexAdPlacementEventName.CLICKED) {
            logAdEvent("CLICK", "User clicked on Outbrain ad");
            if (FragmentsManager.getInstance().getMainActivity() != null) {
                FragmentsManager.getInstance().getMainActivity().setSkipLoadInterstitial(true);
            }
        }
        if (eventName == MelsadexAdPlacementEventName.CLICKED_ORGANIC) {
            logAdEvent("CLICK", "User clicked on Outbrain ad");
            if (FragmentsManager.getInstance().getMainActivity() != null) {
                FragmentsManager.getInstance().getMainActivity().setSkipLoadInterstitial(true);
            }
        }
    }
}
