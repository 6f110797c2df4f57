// Stand-in for the Google Mobile Ads SDK interface com.google.android.gms.ads.nativead.NativeCustomFormatAd: a
// custom-format ad (named text and image assets, click and impression reporting) and its listeners.
package com.google.android.gms.ads.nativead;

import java.util.List;

/**
 * The real interface also has media-content and video-controller getters.
 */
public interface NativeCustomFormatAd {

    CharSequence getText(String assetName);

    NativeAd.Image getImage(String assetName);

    List<String> getAvailableAssetNames();

    String getCustomFormatId();

    void performClick(String assetName);

    void recordImpression();

    void destroy();

    interface OnCustomFormatAdLoadedListener {
        void onCustomFormatAdLoaded(NativeCustomFormatAd ad);
    }

    interface OnCustomClickListener {
        void onCustomClick(NativeCustomFormatAd ad, String assetName);
    }
}
