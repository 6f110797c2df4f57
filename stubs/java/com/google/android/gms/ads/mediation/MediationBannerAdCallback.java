// Stand-in for the Google Mobile Ads SDK interface com.google.android.gms.ads.mediation.MediationBannerAdCallback.
package com.google.android.gms.ads.mediation;

public interface MediationBannerAdCallback extends MediationAdCallback {
    void onAdLeftApplication();
}
