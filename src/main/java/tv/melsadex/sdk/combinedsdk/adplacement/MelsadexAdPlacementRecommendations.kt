/*
 * Loads recommendations through ExploreMoreHelper and adapts them to the placement interface, with
 * two loading styles. loadAdSuspend suspends the caller until the listener answers. loadAd posts
 * the outcome to an observable held by the instance and returns that observable at once. Both
 * paths build their request with createRequest, send LOADED to the delegate before sending it,
 * then READY or FAILED once the listener answers. A null success response counts as a failure
 * carrying the shared RESPONSE_IS_NULL_EXCEPTION. The companion forwards URL, viewability and
 * test-mode calls straight to ExploreMoreHelper.
 */
package tv.melsadex.sdk.combinedsdk.adplacement

import android.net.Uri
import android.view.ViewGroup
import com.fentario.OBSDK.Entities.OBRecommendation
import com.fentario.OBSDK.Entities.OBRecommendationsResponse
import com.fentario.OBSDK.Viewability.OBFrameLayout
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import tv.melsadex.sdk.combinedsdk.MelsadexAdPlacementEventName
import tv.melsadex.sdk.combinedsdk.adplacement.config.MelsadexAdPlacementRecommendationsConfig
import tv.melsadex.sdk.combinedsdk.adplacement.config.MelsadexAdPlacementRecommendationsPlatformConfig
import tv.melsadex.sdk.combinedsdk.adplacement.config.MelsadexAdPlacementRecommendationsURLConfig
import tv.melsadex.sdk.combinedsdk.adplacement.interfaces.MelsadexAdPlacementEventsDelegate
import tv.melsadex.sdk.combinedsdk.adplacement.interfaces.core.MelsadexAdPlacementObservable
import tv.melsadex.sdk.combinedsdk.adplacement.interfaces.core.MelsadexAdPlacementSuspendable
import tv.melsadex.sdk.internal.AdRequest2
import tv.melsadex.sdk.internal.ExploreMoreHelper
import tv.melsadex.sdk.internal.PlatformAdRequest
import tv.melsadex.sdk.internal.RecommendationsListener

/**
 * MelsadexAdPlacementRecommendations
 *
 * This class is designed to support recommendations and to share the same MelsadexAdPlacement class for better unicity.
 * @param config The configuration for the ad placement recommendations.
 */

class MelsadexAdPlacementRecommendations(
    val config: MelsadexAdPlacementRecommendationsConfig,
    val delegate: MelsadexAdPlacementEventsDelegate?
) : MelsadexAdPlacementSuspendable<MelsadexAdPlacementRecommendationsConfig, MelsadexAdPlacementObservable<OBRecommendationsResponse>, OBRecommendationsResponse> {

    /**
     * Created once per instance, so every loadAd call returns this same observable and posts into
     * it; results of successive loads arrive on one object.
     */
    private val observable: MelsadexAdPlacementObservable<OBRecommendationsResponse> =
        MelsadexAdPlacementObservable()

    /**
     * Optional psub, contentUrl and obPubImp are applied only when non-null, so absent values
     * leave the request's own settings untouched.
     */
    private fun buildPlatformRequest(platform: MelsadexAdPlacementRecommendationsPlatformConfig): PlatformAdRequest {
        val request = PlatformAdRequest(
            config.widgetId,
            platform.bundleUrl,
            platform.portalUrl,
            platform.lang
        )
        request.setWidgetIndex(config.widgetIndex)

        platform.psub?.let { request.setPsub(it) }
        platform.contentUrl?.let { request.setContentUrl(it) }

        config.obPubImp?.let { request.setPubImpId(it) }

        return request
    }

    /**
     * externalId is null on the fallback path in createRequest, in which case no external id is
     * set.
     */
    private fun buildUrlRequest(articleUrl: Uri, externalId: String?): AdRequest2 {
        val request = AdRequest2()
        with(request) {
            setUrl(articleUrl.toString())
            setWidgetId(config.widgetId)
            setWidgetIndex(config.widgetIndex)
            externalId?.let { setExternalId(it) }
            config.obPubImp?.let { setPubImpId(it) }
        }
        return request
    }

    /**
     * Wraps the two lambdas as a RecommendationsListener so both load paths share one callback
     * shape and differ only in where results go.
     */
    private fun createRecommendationsListener(onSuccess: (OBRecommendationsResponse?) -> Unit, onFailure: (Exception?) -> Unit): RecommendationsListener {
        return object : RecommendationsListener {
            override fun onSuccess(recommendations: OBRecommendationsResponse?) {
                onSuccess.invoke(recommendations)
            }
            override fun onFailure(ex: Exception?) {
                onFailure.invoke(ex)
            }
        }
    }

    /**
     * Precedence is platformConfig, then urlConfig, then config.articleUrl with no external id;
     * for example, a config with both platformConfig and urlConfig set yields a platform request.
     */
    private fun createRequest(): AdRequest2 {
        config.platformConfig?.let {
            return buildPlatformRequest(it)
        }
        config.urlConfig?.let {
            return buildUrlRequest(it.articleUrl, it.externalId)
        }

        return buildUrlRequest(config.articleUrl, null)
    }

    internal fun logOnFailure(exception: Exception?) {
        // Falls back to "Unknown error" when the exception or its message is null, so the FAILED
        // payload always has an "error" entry.
        val errorMessage: String = exception?.message ?: "Unknown error"
        delegate?.onPlacementEvent(this, MelsadexAdPlacementEventName.FAILED, mapOf("error" to errorMessage))
    }

    /**
     * READY carries no payload, unlike FAILED.
     */
    internal fun logOnSuccess() = delegate?.onPlacementEvent(this, MelsadexAdPlacementEventName.READY, null)

    /**
     * loadAdSuspend is a suspending method that returns a OBRecommendationsResponse.
     * @return A OBRecommendationsResponse.
     */
    override suspend fun loadAdSuspend(): OBRecommendationsResponse? {
        // LOADED is reported inside the suspend block, before the request is built and sent.
        return suspendCancellableCoroutine { continuation ->
            delegate?.onPlacementEvent(this, MelsadexAdPlacementEventName.LOADED, null)

            val request = createRequest()
            // Set once the coroutine is cancelled so that late callbacks are ignored
            var isCancelled = false

            // The callbacks check isCancelled, which the cancellation handler sets, so a reply
            // arriving after cancellation neither logs an event nor resumes the continuation.
            val listener = createRecommendationsListener(
                onSuccess = { recommendations ->
                    if (!isCancelled) {
                        // A successful callback with a null response is turned into a failure, so
                        // this function only returns a non-null response.
                        if (recommendations != null) {
                            logOnSuccess()
                            continuation.resume(recommendations)
                        } else {
                            logOnFailure(RESPONSE_IS_NULL_EXCEPTION)
                            continuation.resumeWithException(RESPONSE_IS_NULL_EXCEPTION)
                        }
                    }
                },
                onFailure = { exception ->
                    if (!isCancelled) {
                        logOnFailure(exception)
                        // resumeWithException needs a non-null Throwable, so a null exception from
                        // the listener is replaced with an IllegalStateException.
                        continuation.resumeWithException(exception ?: IllegalStateException("Unknown error"))
                    }
                }
            )

            // The result comes back only through the listener; the continuation stays suspended
            // until a callback or cancellation.
            ExploreMoreHelper.requestRecommendations(request, listener)

            // Cancellation only raises the flag; the request already handed to ExploreMoreHelper
            // is not withdrawn.
            continuation.invokeOnCancellation {
                isCancelled = true
            }
        }
    }

    /**
     * loadAd requests the recommendations.
     * MelsadexAdPlacementObservable<OBRecommendationsResponse> is emitted with the OBRecommendationsResponse or with an exception.
     * @return MelsadexAdPlacementObservable<OBRecommendationsResponse>
     */
    override fun loadAd(): MelsadexAdPlacementObservable<OBRecommendationsResponse> {
        // A failure or a null response reaches the observable as an error, and the delegate as
        // FAILED.
        delegate?.onPlacementEvent(this, MelsadexAdPlacementEventName.LOADED, null)
        // This path has no cancellation flag, so every callback reaches the delegate and the
        // observable.
        val request = createRequest()
        val listener = createRecommendationsListener(
            onSuccess = { recommendations ->
                if (recommendations != null) {
                    this.logOnSuccess()
                    // A non-null response is posted as a result only after READY has been sent to
                    // the delegate.
                    this.observable.postResult(recommendations)
                } else {
                    this.logOnFailure(RESPONSE_IS_NULL_EXCEPTION)
                    this.observable.postError(RESPONSE_IS_NULL_EXCEPTION)
                }
            },
            onFailure = { exception ->
                this.logOnFailure(exception)
                this.observable.postError(exception ?: IllegalStateException("Unknown error"))
            }
        )
        ExploreMoreHelper.requestRecommendations(request, listener)
        // Returned before the listener fires, so callers must observe it to receive the later
        // result or error.
        return this.observable
    }


    /**
     * Static helpers exposed with JvmStatic so Java callers can use them without an instance.
     */
    companion object {
        /**
         * Exception reported when the recommendations response is null.
         */
        @JvmField
        internal val RESPONSE_IS_NULL_EXCEPTION: IllegalStateException =
            IllegalStateException("Recommendations response is null")

        /**
         * Get the URL for the recommendation
         * @param rec Outbrain recommendation
         * @return The URL
         */
        @JvmStatic
        fun getUrl(rec: OBRecommendation): String? {
            // Delegates directly; the nullable return mirrors the helper's.
            return ExploreMoreHelper.getURL(rec)
        }


        /**
         * Call this method to configure viewability for your outbrain recommendation container
         * Use either this or the [configureViewabilityPerListingFor] with the view option
         *
         * @param outbrainRecContainer Outbrain recommendation container
         * @param rec Outbrain recommendation
         */
        @JvmStatic
        fun configureViewabilityPerListingFor(outbrainRecContainer: OBFrameLayout, rec: OBRecommendation) {
            // Overload for OBFrameLayout containers.
            ExploreMoreHelper.configureViewabilityPerListingFor(outbrainRecContainer, rec)
        }

        /**
         * Overload for any ViewGroup container; it delegates the same way as the OBFrameLayout
         * variant.
         */
        @JvmStatic
        fun configureViewabilityPerListingFor(viewGroup: ViewGroup, rec: OBRecommendation) {
            ExploreMoreHelper.configureViewabilityPerListingFor(viewGroup, rec)
        }

        /**
         * Returns the link for the adchoices icon.
         * @return Link to the adchoices policy
         */
        @JvmStatic
        fun getAdChoicesURL(): String {
            // Returns whatever ExploreMoreHelper.getOutbrainAboutURL gives, used here as the
            // adchoices link.
            return ExploreMoreHelper.getOutbrainAboutURL()
        }

        /**
         * Set to true for test mode
         */
        @JvmStatic
        fun setTestRTB(isTestRTB: Boolean) {
            // Sets the test flag on ExploreMoreHelper itself, so it affects requests from every
            // instance, not just one.
            ExploreMoreHelper.setTestRTB(isTestRTB)
        }
    }
}
