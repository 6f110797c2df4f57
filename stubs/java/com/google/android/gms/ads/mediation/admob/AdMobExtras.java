// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.mediation.admob.AdMobExtras: the extras
// bundle an older request hands to AdMob.
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.NetworkExtras;

public final class AdMobExtras implements NetworkExtras {

    private final Bundle extras;

    public AdMobExtras(Bundle extras) {
        this.extras = extras != null ? new Bundle(extras) : null;
    }

    public Bundle getExtras() {
        return extras;
    }
}
