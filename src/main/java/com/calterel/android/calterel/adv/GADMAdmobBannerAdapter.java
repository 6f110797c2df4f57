/*
 * Serves a banner to a mediation chain by loading a separate AdView. requestBannerAd builds the
 * view with the requested size and with the server parameter as its ad unit. It wires the view's
 * listener so loads, failures, opens, clicks and closes reach the mediation listener, then loads a
 * request that carries the extras as custom targeting. The mediation layer's lifecycle calls are
 * passed on to that same view.
 */
package com.calterel.android.calterel.adv;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

/**
 * Custom event that runs an AdMob banner inside an Ad Manager mediation chain: the server parameter is the AdMob ad
 * unit, the custom event extras (the placement's targeting parameters) go with the AdMob request, and the banner's
 * events are forwarded to the mediation listener.
 */
public class GADMAdmobBannerAdapter implements CustomEventBanner {

    /**
     * Set by requestBannerAd; it is null before the first request, which is why the lifecycle
     * methods check it.
     */
    private AdView adView;

    @Override
    public void requestBannerAd(Context context, final CustomEventBannerListener listener, String serverParameter,
            AdSize size, MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
        adView = new AdView(context);
        adView.setAdSize(size);
        adView.setAdUnitId(serverParameter);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The loaded AdView itself is handed over as the banner to show.
                listener.onAdLoaded(adView);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError error) {
                // Only the numeric error code is forwarded; the error's message and domain are not
                // passed on.
                listener.onAdFailedToLoad(error.getCode());
            }

            @Override
            public void onAdOpened() {
                listener.onAdOpened();
            }

            @Override
            public void onAdClicked() {
                listener.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                listener.onAdClosed();
            }
        });
        AdRequest.Builder builder = new AdRequest.Builder();
        if (customEventExtras != null) {
            for (String key : customEventExtras.keySet()) {
                // Each extra becomes one targeting pair, with its value turned into text by
                // concatenation: a number 3 is sent as "3", a null value as "null".
                builder.addCustomTargeting(key, "" + customEventExtras.get(key));
            }
        }
        // Loading starts only after the listener is in place, so no load callback is missed.
        adView.loadAd(builder.build());
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            // Releases the view when the mediation layer destroys this banner.
            adView.destroy();
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
    }
}
