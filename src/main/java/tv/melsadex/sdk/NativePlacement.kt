/*
 * Sends one native ad request per requestAd call on AdServer's executor and hands the outcome back
 * through a main-thread handler, where a success becomes a tracker view and a NativeAd.
 */
package tv.melsadex.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * A native placement (PID) of the Melsadex ad server. [requestAd] asks the server in the background and answers
 * [NativeAdListener] on the main thread.
 */
class NativePlacement internal constructor(
    private val context: Context,
    val pid: Int,
    private val placementSettings: AdPlacementSettings,
) {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun requestAd(requestSettings: AdRequestSettings, listener: NativeAdListener) {
        val params = HashMap<String, String?>()
        params.putAll(placementSettings.extras)
        params.putAll(requestSettings.extras)
        // The extras merge in order, so request extras replace placement extras with the same key,
        // and pid and pkg replace both; for example, a request extra "pid" of "7" is lost.
        params["pid"] = pid.toString()
        params["pkg"] = context.packageName
        AdServer.executor.execute {
            val result = AdServer.requestAd("native", params)
            mainHandler.post {
                when (result) {
                    is AdServer.Result.Failure -> listener.onFailToReceiveAd(result.reason)
                    is AdServer.Result.Ad -> {
                        // The tracker view reaches the listener before the ad; an empty or missing
                        // "opportunityUrl" gives it a null URL.
                        listener.adOpportunityTrackerView(
                            AdOpportunityTrackerView(context, result.json.optString("opportunityUrl").ifEmpty { null })
                        )
                        listener.onAdReceived(NativeAd.fromJson(context, result.json))
                    }
                }
            }
        }
    }
}
