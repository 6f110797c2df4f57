// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.LoadAdError: why an ad request failed.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {

    /**
     * Carries no ResponseInfo, unlike the SDK's LoadAdError.
     */
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    /** The error the stand-in answers an unfilled request with. */
    static LoadAdError noFill() {
        return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", MobileAds.ERROR_DOMAIN);
    }
}
