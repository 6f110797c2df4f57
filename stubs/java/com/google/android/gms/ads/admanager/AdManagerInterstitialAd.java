// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.admanager.AdManagerInterstitialAd: an Ad
// Manager interstitial. load asks the stand-in ad server (standin.gma.AdServer), which records the request and answers
// "no fill" unless a test fills it; then the callback gets a standin.gma.StandInInterstitialAd. Answers on the main thread.
package com.google.android.gms.ads.admanager;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import standin.gma.AdServer;
import standin.gma.StandInInterstitialAd;

public abstract class AdManagerInterstitialAd extends InterstitialAd {

    public static void load(@NonNull Context context, @NonNull String adUnitId,
            @NonNull AdManagerAdRequest adManagerAdRequest,
            @NonNull AdManagerInterstitialAdLoadCallback loadCallback) {
        final boolean fill = AdServer.receive(adUnitId, "interstitial", adManagerAdRequest);
        AdServer.answer(() -> {
            if (fill) {
                loadCallback.onAdLoaded(AdServer.deliver(new StandInInterstitialAd(adUnitId)));
            } else {
                loadCallback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", MobileAds.ERROR_DOMAIN));
            }
        });
    }
}
