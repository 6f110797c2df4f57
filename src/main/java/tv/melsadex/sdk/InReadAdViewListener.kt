/*
 * Defines the callbacks of one InRead request. InReadPlacement calls onFailToReceiveAd,
 * adOpportunityTrackerView and onAdReceived on the main thread, and also hands the listener to the
 * InReadAdView it builds.
 */
package tv.melsadex.sdk

import tv.melsadex.sdk.renderer.InReadAdView

interface InReadAdViewListener {
    fun onAdReceived(ad: InReadAdView, adRatio: AdRatio)
    fun onAdRatioUpdate(adRatio: AdRatio)
    fun onFailToReceiveAd(failReason: String)
    fun onAdError(code: Int, description: String)
    fun adOpportunityTrackerView(trackerView: AdOpportunityTrackerView)
    fun onAdImpression()
    fun onAdClicked()
    fun onAdClosed()
    fun onAdExpandedToFullscreen()
    fun onAdCollapsedFromFullscreen()
}
