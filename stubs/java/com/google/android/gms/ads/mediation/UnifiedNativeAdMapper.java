// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.mediation.UnifiedNativeAdMapper: holds the
// assets an adapter maps from its network's native ad, and the click/impression handling flags.
package com.google.android.gms.ads.mediation;

import android.view.View;

import com.google.android.gms.ads.formats.NativeAd;

import java.util.Map;

/**
 * The real mapper also holds images, store, extras and video flags, and has recordImpression,
 * handleClick and untrackView, none of which this stub has.
 */
public abstract class UnifiedNativeAdMapper {
    private String headline;
    private String body;
    private String advertiser;
    private String callToAction;
    private String price;
    private Double starRating;
    private NativeAd.Image icon;
    private View mediaView;
    private View adChoicesContent;
    private boolean overrideClickHandling;
    private boolean overrideImpressionRecording;

    public String getHeadline() { return headline; }
    public void setHeadline(String headline) { this.headline = headline; }
    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }
    public String getAdvertiser() { return advertiser; }
    public void setAdvertiser(String advertiser) { this.advertiser = advertiser; }
    public String getCallToAction() { return callToAction; }
    public void setCallToAction(String callToAction) { this.callToAction = callToAction; }
    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }
    public Double getStarRating() { return starRating; }
    public void setStarRating(Double starRating) { this.starRating = starRating; }
    public NativeAd.Image getIcon() { return icon; }
    public void setIcon(NativeAd.Image icon) { this.icon = icon; }
    public void setMediaView(View mediaView) { this.mediaView = mediaView; }
    public View getAdChoicesContent() { return adChoicesContent; }
    public void setAdChoicesContent(View adChoicesContent) { this.adChoicesContent = adChoicesContent; }
    public boolean getOverrideClickHandling() { return overrideClickHandling; }
    public void setOverrideClickHandling(boolean overrideClickHandling) { this.overrideClickHandling = overrideClickHandling; }
    public boolean getOverrideImpressionRecording() { return overrideImpressionRecording; }
    public void setOverrideImpressionRecording(boolean overrideImpressionRecording) {
        this.overrideImpressionRecording = overrideImpressionRecording;
    }

    /** Called when the ad's views are shown: the container and its asset views by asset id. */
    public void trackViews(View containerView, Map<String, View> clickableAssetViews,
                           Map<String, View> nonClickableAssetViews) {
    }
}
