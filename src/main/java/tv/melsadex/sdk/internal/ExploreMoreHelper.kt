/*
 * Builds recommendation request URLs from an AdRequest2 and the process-wide test switches, and
 * fetches them one at a time on a private background thread. Each success is cached, so the next
 * request for the same widget and article can send its last request id. Results are reported on
 * the main thread. The object also registers one-time viewability pings for recommendation views
 * and ends the explore-more flow at once.
 */
package tv.melsadex.sdk.internal

import android.app.Activity
import android.graphics.Rect
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.fentario.OBSDK.Entities.OBRecommendation
import com.fentario.OBSDK.Entities.OBRecommendationsResponse
import com.fentario.OBSDK.Viewability.OBFrameLayout
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject
import tv.melsadex.sdk.AdServer

/**
 * The recommendations side of the feed: requests to the recommendations endpoint, their viewability, and the
 * explore-more flow.
 */
internal object ExploreMoreHelper {
    /** Feeds built while this is set show the page's test display. */
    @Volatile
    var testDisplay: Boolean = false

    /**
     * Set through setTestRTB; every URL built afterwards carries testRTB=true.
     */
    @Volatile
    private var testRTB: Boolean = false

    /**
     * The recommendations endpoint; the system property "melsadex.recommendationsUrl" overrides it.
     */
    @Volatile
    var recommendationsUrl: String =
        System.getProperty("melsadex.recommendationsUrl") ?: "https://widgets.fentario.com/recommendations"

    /**
     * A single worker thread, so requests run in call order and a slow one delays the rest.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val responseCache = ResponseCache()

    /**
     * The explore-more flow needs an explore-more offer from the page, which this SDK version does not keep, so the
     * flow ends at once by running the dismissal callback.
     */
    fun show(activity: Activity, onDismissed: Runnable) {
        activity.runOnUiThread(onDismissed)
    }

    fun setTestRTB(isTestRTB: Boolean) {
        testRTB = isTestRTB
    }

    fun getOutbrainAboutURL(): String = "https://widgets.fentario.com/about"

    /**
     * Null for a recommendation that is not a Recommendation, or that has no URL.
     */
    fun getURL(rec: OBRecommendation): String? = (rec as? Recommendation)?.url

    /**
     * Asks the endpoint for [request]'s recommendations in the background; the listener hears the response, or the
     * failure, on the main thread.
     */
    fun requestRecommendations(request: AdRequest2, listener: RecommendationsListener) {
        // The URL is built on the calling thread, so lastReqId and the flag reflect only responses
        // stored before this call, not ones still in flight.
        val url = buildUrl(request)
        executor.execute {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000
                val code = connection.responseCode
                // Any status but 200, including 204, becomes an IOException and so reaches
                // onFailure.
                if (code != HttpURLConnection.HTTP_OK) throw IOException("HTTP $code for $url")
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                connection.disconnect()
                // The body must be a JSON object that holds a "response" object; otherwise the
                // JSONException reaches onFailure.
                val response = OBRecommendationsResponse(JSONObject(body).getJSONObject("response"))
                // The flag and the cache are updated before the listener hears, so a request made
                // from onSuccess already sees them.
                FlagCache.updateFlag(response.settings, request)
                responseCache.store(RecommendationsResult(request, response))
                mainHandler.post { listener.onSuccess(response) }
            } catch (e: IOException) {
                mainHandler.post { listener.onFailure(e) }
            } catch (e: JSONException) {
                mainHandler.post { listener.onFailure(e) }
            }
        }
    }

    private fun buildUrl(request: AdRequest2): String {
        val builder = Uri.parse(recommendationsUrl).buildUpon()
        fun put(key: String, value: Any?) {
            if (value != null && value.toString().isNotEmpty()) builder.appendQueryParameter(key, value.toString())
        }
        put("widgetId", request.widgetId)
        put("idx", request.index)
        put("url", request.url)
        put("extid", request.externalId)
        put("pubImpId", request.pubImpId)
        if (request is PlatformAdRequest) {
            put("bundleUrl", request.bundleUrl)
            put("portalUrl", request.portalUrl)
            put("lang", request.lang)
            put("psub", request.psub)
            put("contentUrl", request.contentUrl)
        }
        // The request id of the last answer for the same widget and article lets the server avoid repeating it.
        put("lastReqId", responseCache.getCachedValue(request))
        if (FlagCache.isFlagged(request)) put("flagged", true)
        if (testRTB) put("testRTB", true)
        return builder.build().toString()
    }

    fun configureViewabilityPerListingFor(container: OBFrameLayout, rec: OBRecommendation) {
        // The cast picks the ViewGroup overload; without it, this call would resolve to itself and
        // recurse.
        configureViewabilityPerListingFor(container as ViewGroup, rec)
    }

    /** Reports the recommendation as viewed, once, when at least half of [viewGroup] is on screen. */
    fun configureViewabilityPerListingFor(viewGroup: ViewGroup, rec: OBRecommendation) {
        // A recommendation that has no viewability URL, or that is not a Recommendation, gets no
        // listener.
        val url = (rec as? Recommendation)?.viewabilityUrl ?: return
        val listener = object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                val rect = Rect()
                // For example, a 400-pixel-tall view with 200 pixels visible passes, since 200 × 2
                // ≥ 400; with 199 visible it waits. A view of zero height never fires.
                if (viewGroup.isAttachedToWindow && viewGroup.getLocalVisibleRect(rect) &&
                    rect.height() * 2 >= viewGroup.height && viewGroup.height > 0
                ) {
                    // Removing the listener before the ping makes the report one-time.
                    viewGroup.viewTreeObserver.removeOnPreDrawListener(this)
                    AdServer.ping(url)
                }
                // Returning true never cancels the frame being drawn.
                return true
            }
        }
        viewGroup.viewTreeObserver.addOnPreDrawListener(listener)
    }
}
