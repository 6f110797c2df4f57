/*
 * requestAd merges the parameters and sends the request. deliver then turns the server's JSON into
 * listener calls. A failure or an empty html field gives onFailToReceiveAd. Otherwise the tracker
 * view is passed first, then the built ad view with its ratio.
 */
package tv.melsadex.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import tv.melsadex.sdk.renderer.InReadAdView

/**
 * An InRead placement (PID) of the Melsadex ad server. [requestAd] asks the server in the background and answers
 * [InReadAdViewListener] on the main thread.
 */
class InReadPlacement internal constructor(
    private val context: Context,
    val pid: Int,
    private val placementSettings: AdPlacementSettings,
) {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun requestAd(requestSettings: AdRequestSettings, listener: InReadAdViewListener) {
        val params = HashMap<String, String?>()
        // Later puts win on equal keys: request extras override placement extras, and "pid" and
        // "pkg" override both.
        params.putAll(placementSettings.extras)
        params.putAll(requestSettings.extras)
        params["pid"] = pid.toString()
        params["pkg"] = context.packageName
        AdServer.executor.execute {
            val result = AdServer.requestAd("inread", params)
            mainHandler.post { deliver(result, listener) }
        }
    }

    private fun deliver(result: AdServer.Result, listener: InReadAdViewListener) {
        when (result) {
            is AdServer.Result.Failure -> listener.onFailToReceiveAd(result.reason)
            is AdServer.Result.Ad -> {
                val json = result.json
                // optString gives "" for a missing key, so a missing html field and an empty one
                // both fail. The ifEmpty calls below turn missing URLs into null the same way.
                val html = json.optString("html")
                if (html.isEmpty()) {
                    listener.onFailToReceiveAd("badResponse")
                    return
                }
                listener.adOpportunityTrackerView(
                    AdOpportunityTrackerView(context, json.optString("opportunityUrl").ifEmpty { null })
                )
                // A missing width or height falls back to 16 or 9, e.g. {"width":300} gives 300:9.
                val ratio = AdRatio(json.optInt("width", 16), json.optInt("height", 9))
                val view = InReadAdView(
                    context,
                    html,
                    json.optString("clickUrl").ifEmpty { null },
                    json.optString("impressionUrl").ifEmpty { null },
                    placementSettings.browserUrlHidden,
                    listener,
                )
                listener.onAdReceived(view, ratio)
            }
        }
    }
}
