// Stand-in for the Google Mobile Ads SDK interface com.google.android.gms.ads.mediation.MediationAdRequest: the
// targeting a legacy mediation adapter receives with a request.
package com.google.android.gms.ads.mediation;

import android.location.Location;

import java.util.Set;

public interface MediationAdRequest {

    Set<String> getKeywords();

    Location getLocation();

    boolean isTesting();
}
