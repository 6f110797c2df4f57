// Stand-in for the Google Mobile Ads SDK enum com.google.android.gms.ads.AdFormat: the ad formats a mediation configuration is for.
package com.google.android.gms.ads;

public enum AdFormat {
    BANNER,
    INTERSTITIAL,
    REWARDED,
    REWARDED_INTERSTITIAL,
    NATIVE,
    APP_OPEN_AD
}
