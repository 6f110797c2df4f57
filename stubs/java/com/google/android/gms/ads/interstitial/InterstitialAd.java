// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.interstitial.InterstitialAd: a loaded
// full-screen ad. The stand-in ad server never fills interstitials, so no instance comes from a load.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;

public abstract class InterstitialAd {

    public abstract String getAdUnitId();

    public abstract void show(Activity activity);
}
