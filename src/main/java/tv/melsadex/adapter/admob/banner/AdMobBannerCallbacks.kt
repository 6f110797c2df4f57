/*
 * Defines the events a banner loader raises toward AdMob: one load outcome, then impression,
 * click, open and close reports.
 */
package tv.melsadex.adapter.admob.banner

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationBannerAd

internal interface AdMobBannerCallbacks {
    fun onBannerLoaded(ad: MediationBannerAd)
    fun onBannerFailed(error: AdError)
    fun reportImpression()
    fun reportClick()
    fun onAdOpened()
    fun onAdClosed()
}
