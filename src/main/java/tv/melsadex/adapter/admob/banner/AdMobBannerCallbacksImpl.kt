/*
 * Bridges loader events to AdMob's mediation callbacks. The first load result goes to the load
 * callback. A success stores the returned ad callback, and later impression, click, open and close
 * reports flow through it.
 */
package tv.melsadex.adapter.admob.banner

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback

internal class AdMobBannerCallbacksImpl(
    private val loadCallback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
) : AdMobBannerCallbacks {
    /**
     * Null until a successful load, so event reports that arrive earlier, or after a failure, are
     * dropped.
     */
    private var adCallback: MediationBannerAdCallback? = null

    // Only the first load result (success or failure) is forwarded to AdMob.
    private var loaded = false

    override fun onBannerLoaded(ad: MediationBannerAd) {
        if (loaded) return
        loaded = true
        adCallback = loadCallback.onSuccess(ad)
    }

    override fun onBannerFailed(error: AdError) {
        if (loaded) return
        loaded = true
        loadCallback.onFailure(error)
    }

    override fun reportImpression() {
        adCallback?.reportAdImpression()
    }

    override fun reportClick() {
        adCallback?.reportAdClicked()
    }

    override fun onAdOpened() {
        adCallback?.onAdOpened()
    }

    override fun onAdClosed() {
        adCallback?.onAdClosed()
    }
}
