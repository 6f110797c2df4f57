// Part of the Google Mobile Ads stand-in (not a GMA class): the interstitial a filled stand-in request delivers; show
// puts up no screen, it only records that the ad was shown.
package standin.gma;

import android.app.Activity;

import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;

public final class StandInInterstitialAd extends AdManagerInterstitialAd {

    private final String adUnitId;
    private boolean shown;

    public StandInInterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public void show(Activity activity) {
        shown = true;
    }

    public boolean isShown() {
        return shown;
    }
}
