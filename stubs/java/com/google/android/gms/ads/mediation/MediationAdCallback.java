// Stand-in for the Google Mobile Ads SDK interface com.google.android.gms.ads.mediation.MediationAdCallback.
package com.google.android.gms.ads.mediation;

public interface MediationAdCallback {
    void reportAdImpression();

    void reportAdClicked();

    void onAdOpened();

    void onAdClosed();
}
