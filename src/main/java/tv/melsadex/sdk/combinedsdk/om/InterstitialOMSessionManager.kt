package tv.melsadex.sdk.combinedsdk.om

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.annotation.VisibleForTesting
import com.iab.omid.library.teads.Omid
import com.iab.omid.library.teads.adsession.AdEvents
import com.iab.omid.library.teads.adsession.AdSession
import com.iab.omid.library.teads.adsession.AdSessionConfiguration
import com.iab.omid.library.teads.adsession.AdSessionContext
import com.iab.omid.library.teads.adsession.CreativeType
import com.iab.omid.library.teads.adsession.ImpressionType
import com.iab.omid.library.teads.adsession.Owner
import com.iab.omid.library.teads.adsession.Partner
import tv.melsadex.sdk.utils.logger.MelsadexLog

/**
 * Manages the OMID ad session and ad events for a single interstitial ad lifecycle.
 *
 * [requestStart] probes the WebView for `OmidSessionClient` before creating the session,
 * retrying a few times while the JS loads. [requestImpression] fires the impression once
 * the session is started, or queues it until then.
 */
internal class InterstitialOMSessionManager(
    private val context: Context,
    private val webView: WebView,
    private val partnerName: String,
    private val partnerVersion: String,
    private val contentUrl: String?,
    private val mainAdView: View?
) {
    @VisibleForTesting
    internal enum class State {
        IDLE, WAITING, STARTED, IMPRESSED, CANCELLED
    }

    private var adSession: AdSession? = null
    private var adEvents: AdEvents? = null
    private var impressionPending = false

    /**
     * The state moves IDLE → WAITING → STARTED → IMPRESSED. cancel() or a start failure moves any
     * state to CANCELLED, and nothing leaves CANCELLED.
     */
    private var state = State.IDLE
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Signals that OMID session should start when the WebView's JS bridge is ready.
     * No-op unless the manager is still idle.
     */
    fun requestStart() {
        // A manager starts at most once; after CANCELLED it cannot restart.
        if (state != State.IDLE) return

        state = State.WAITING
        MelsadexLog.d(TAG, "requestStart — checking OM JS readiness")
        probeJsReady(MAX_JS_RETRIES)
    }

    /**
     * Probes `OmidSessionClient` availability via JS evaluation.
     * Retries up to [maxRetries] times with [JS_POLL_DELAY_MS] intervals, then starts the session anyway.
     */
    private fun probeJsReady(maxRetries: Int) {
        if (state != State.WAITING) return

        // The callback can arrive after cancel() has cancelled, so it re-checks the state;
        // removing handler callbacks does not stop a pending evaluation.
        webView.evaluateJavascript("typeof OmidSessionClient !== 'undefined'") { result ->
            if (state != State.WAITING) return@evaluateJavascript

            when {
                // evaluateJavascript returns the JSON form of the result, so a JS true arrives as "true"
                result == "true" -> {
                    MelsadexLog.d(TAG, "OM JS ready — creating session")
                    startSession()
                }
                maxRetries > 0 -> {
                    // With MAX_JS_RETRIES = 5 there are at most 6 probes, so the session starts
                    // after about 5 × 100 ms = 500 ms of polling at most.
                    handler.postDelayed({ probeJsReady(maxRetries - 1) }, JS_POLL_DELAY_MS)
                }
                else -> {
                    MelsadexLog.w(TAG, "OM JS not ready after $MAX_JS_RETRIES retries — starting anyway")
                    startSession()
                }
            }
        }
    }

    /**
     * Activates Omid, creates and starts the ad session, then fires the "loaded" event.
     * Fires impression immediately if it was pending.
     */
    private fun startSession() {
        if (state != State.WAITING) return

        try {
            if (!Omid.isActive()) {
                Omid.activate(context.applicationContext)
            }

            val configuration = AdSessionConfiguration.createAdSessionConfiguration(
                CreativeType.HTML_DISPLAY, ImpressionType.ONE_PIXEL, Owner.NATIVE, Owner.NONE, true
            )

            val partner = Partner.createPartner(partnerName, partnerVersion)

            // This local shadows the constructor's context; from here on, context means the
            // AdSessionContext.
            val context = AdSessionContext.createHtmlAdSessionContext(
                partner, webView, contentUrl, null
            )

            adSession = AdSession.createAdSession(
                configuration,
                context
            )

            // The main ad view is registered if given, otherwise the WebView.
            adSession?.registerAdView(mainAdView ?: webView)
            adSession?.start()
            val events = AdEvents.createAdEvents(adSession)
            events.loaded()
            MelsadexLog.d(TAG, "OM loaded event fired")

            adEvents = events
            // The state must be STARTED before the pending check, because fireImpression() does
            // nothing in any other state.
            state = State.STARTED
            MelsadexLog.d(TAG, "OM session started")

            if (impressionPending) {
                fireImpression()
            }
        } catch (e: Exception) {
            MelsadexLog.e(TAG, "Failed to start OM session", e)
            // The session may already exist when a later step throws, so it is finished here.
            // CANCELLED then makes later start and impression requests no-ops.
            adSession?.finish()
            adSession = null
            adEvents = null
            state = State.CANCELLED
        }
    }

    /**
     * Requests the impression event.
     * In STARTED state, fires it immediately.
     * In IDLE or WAITING state, sets [impressionPending] so it fires once the session starts.
     */
    fun requestImpression() {
        when (state) {
            State.STARTED -> fireImpression()
            State.IDLE, State.WAITING -> {
                // startSession() fires this impression once the state reaches STARTED.
                impressionPending = true
                MelsadexLog.d(TAG, "requestImpression — session not ready, queued")
            }
            State.IMPRESSED, State.CANCELLED -> {
                MelsadexLog.d(TAG, "requestImpression — ignored (state=$state)")
            }
        }
    }

    /** Fires the impression event if the session is started. No-op otherwise. */
    private fun fireImpression() {
        if (state != State.STARTED) return

        try {
            adEvents?.impressionOccurred()
            // If impressionOccurred() throws, the state stays STARTED and the pending flag stays
            // set, so a later requestImpression() tries again.
            state = State.IMPRESSED
            impressionPending = false
            MelsadexLog.d(TAG, "OM impression event fired")
        } catch (e: Exception) {
            MelsadexLog.e(TAG, "Failed to fire OM impression", e)
        }
    }

    /**
     * Cancels any pending work, finishes the OM session and cleans up resources.
     * No-op if already cancelled.
     */
    fun cancel() {
        if (state == State.CANCELLED) return
        state = State.CANCELLED
        impressionPending = false

        // This drops queued retry probes only; JS callbacks already in flight are stopped by the
        // CANCELLED state checks.
        handler.removeCallbacksAndMessages(null)

        try {
            adSession?.finish()
        } catch (e: Exception) {
            MelsadexLog.e(TAG, "Error finishing OM session on cancel", e)
        } finally {
            adSession = null
            adEvents = null
        }
    }

    companion object {
        private const val TAG = "InterstitialOMSessionManager"
        private const val MAX_JS_RETRIES = 5
        private const val JS_POLL_DELAY_MS = 100L
    }
}
