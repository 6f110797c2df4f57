// Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.AdView: an AdMob banner view of one size.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {

    private AdSize adSize;

    public AdView(Context context) {
        super(context, 0);
    }

    public void setAdSize(AdSize adSize) {
        if (this.adSize != null) {
            throw new IllegalStateException("The ad size can only be set once on AdView.");
        }
        this.adSize = adSize;
    }

    @Override
    protected AdSize[] requestedSizes() {
        return adSize == null ? new AdSize[0] : new AdSize[]{adSize};
    }
}
