// Stand-in for the Google Mobile Ads SDK interface com.google.android.gms.ads.mediation.customevent.CustomEventListener:
// the events a legacy custom event reports to the SDK.
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEventListener {

    void onAdFailedToLoad(int errorCode);

    void onAdOpened();

    void onAdClicked();

    void onAdClosed();

    void onAdLeftApplication();
}
