// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration.
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

public class MediationInterstitialAdConfiguration extends MediationAdConfiguration {

    public MediationInterstitialAdConfiguration(Context context, String bidResponse, Bundle serverParameters,
                                                Bundle mediationExtras, boolean isTesting, Location location,
                                                int taggedForChildDirectedTreatment, int taggedForUnderAgeTreatment,
                                                String maxAdContentRating, String watermark) {
        super(context, bidResponse, serverParameters, mediationExtras, isTesting, location,
                taggedForChildDirectedTreatment, taggedForUnderAgeTreatment, maxAdContentRating, watermark);
    }
}
