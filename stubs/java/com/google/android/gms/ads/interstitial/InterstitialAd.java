// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.interstitial.InterstitialAd: a loaded
// full-screen ad (the stand-in's Ad Manager interstitial, AdManagerInterstitialAd, is the one the code loads).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;

public abstract class InterstitialAd {

    public abstract String getAdUnitId();

    public abstract void show(Activity activity);
}
