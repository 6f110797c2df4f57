// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.AdLoadCallback: the answer to a full-screen
// ad's load, the ad or why none came.
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public abstract class AdLoadCallback<AdT> {

    public void onAdLoaded(@NonNull AdT ad) {
    }

    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
    }
}
