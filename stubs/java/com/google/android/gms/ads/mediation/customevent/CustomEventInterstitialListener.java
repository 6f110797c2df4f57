// Stand-in for the Google Mobile Ads SDK interface
// com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener.
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEventInterstitialListener extends CustomEventListener {

    void onAdLoaded();
}
