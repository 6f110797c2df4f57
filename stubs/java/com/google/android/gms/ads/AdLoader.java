// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.AdLoader: loads native and custom-format ads
// for an ad unit. The stand-in ad server (standin.gma.AdServer) answers "no fill" by default (onAdFailedToLoad with
// ERROR_CODE_NO_FILL); when a test says to fill, a native request gets a NativeAd with the test's texts and a
// custom-format request a NativeCustomFormatAd with the test's assets. Listeners run on the main thread.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import standin.gma.AdServer;
import standin.gma.StandInCustomFormatAd;
import standin.gma.StandInNativeAd;

public class AdLoader {

    private final Builder builder;
    private boolean loading;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    public boolean isLoading() {
        return loading;
    }

    public void loadAd(AdRequest adRequest) {
        loading = true;
        // When both a native and a custom-format listener are set, the stub asks only for a native
        // ad; the SDK may answer with either format.
        String format = builder.nativeListener != null ? "native" : "custom:" + builder.customFormatId;
        final boolean fill = AdServer.receive(builder.adUnitId, format, adRequest);
        AdServer.answer(() -> {
            loading = false;
            if (!fill) {
                if (builder.adListener != null) {
                    LoadAdError error = LoadAdError.noFill();
                    builder.adListener.onAdFailedToLoad(error);
                    builder.adListener.onAdFailedToLoad(error.getCode());
                }
                return;
            }
            if (builder.adListener != null) {
                builder.adListener.onAdLoaded();
            }
            if (builder.nativeListener != null) {
                AdServer.NativeAssets assets = AdServer.nativeAssets();
                builder.nativeListener.onNativeAdLoaded(AdServer.deliver(
                        new StandInNativeAd(assets.headline, assets.body, assets.callToAction, builder.adListener)));
            } else if (builder.customFormatListener != null) {
                builder.customFormatListener.onCustomFormatAdLoaded(AdServer.deliver(
                        new StandInCustomFormatAd(builder.customFormatId, AdServer.customFormatAssets(),
                                builder.customClickListener)));
            }
        });
    }

    public static class Builder {

        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeListener;
        private String customFormatId;
        private NativeCustomFormatAd.OnCustomFormatAdLoadedListener customFormatListener;
        private NativeCustomFormatAd.OnCustomClickListener customClickListener;
        private AdListener adListener;
        private NativeAdOptions nativeAdOptions;

        public Builder(Context context, String adUnitId) {
            if (context == null) {
                throw new NullPointerException("context cannot be null");
            }
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeListener = listener;
            return this;
        }

        public Builder forCustomFormatAd(String customFormatId,
                NativeCustomFormatAd.OnCustomFormatAdLoadedListener loadedListener,
                NativeCustomFormatAd.OnCustomClickListener clickListener) {
            this.customFormatId = customFormatId;
            this.customFormatListener = loadedListener;
            this.customClickListener = clickListener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        /**
         * The options are stored but never read in this stub, so they change nothing about the ad
         * delivered; the SDK applies them to the native ads it loads.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            this.nativeAdOptions = options;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
