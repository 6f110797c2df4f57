// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.AdListener: the ad events a view or loader
// reports; every method does nothing unless overridden
// (with the older onAdFailedToLoad(int) and onAdLeftApplication, which the SDK still called).
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    /** The older form of onAdFailedToLoad, with the error code only; the SDK calls both. */
    @Deprecated
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdImpression() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
