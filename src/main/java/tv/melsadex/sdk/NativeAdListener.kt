/*
 * Callbacks of NativePlacement.requestAd, run on the main thread; a tracker view precedes each
 * received ad.
 */
package tv.melsadex.sdk

interface NativeAdListener {
    fun onAdReceived(nativeAd: NativeAd)
    fun onAdError(code: Int, description: String)
    fun onFailToReceiveAd(failReason: String)
    fun adOpportunityTrackerView(trackerView: AdOpportunityTrackerView)
}
