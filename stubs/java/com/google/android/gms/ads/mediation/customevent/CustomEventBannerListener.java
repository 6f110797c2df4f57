// Stand-in for the Google Mobile Ads SDK interface
// com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener.
package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener extends CustomEventListener {

    void onAdLoaded(View view);
}
