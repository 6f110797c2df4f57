/*
 * Loads an anchored banner through a placement-SDK banner object and exposes it to AdMob as a
 * MediationBannerAd. load() builds the placement through the factory, with this loader as its
 * event delegate, and keeps the view that loadAd() returns. Placement events then drive the
 * callbacks: a READY flagged as a fill reports success, and FAILED reports an error and drops the
 * placement and view. getView() serves the stored view; when none is held, it reports a failure
 * and returns an empty AdView.
 */
package tv.melsadex.adapter.admob.banner

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import tv.melsadex.adapter.admob.MelsadexAdMobErrorMapper
import tv.melsadex.sdk.combinedsdk.MelsadexAdPlacementEventName
import tv.melsadex.sdk.combinedsdk.adplacement.MelsadexAdPlacementBanner
import tv.melsadex.sdk.combinedsdk.adplacement.config.MelsadexAdPlacementBannerConfig
import tv.melsadex.sdk.combinedsdk.adplacement.interfaces.MelsadexAdPlacementEventsDelegate
import tv.melsadex.sdk.combinedsdk.adplacement.interfaces.core.MelsadexAdPlacement
import tv.melsadex.sdk.utils.logger.MelsadexLog

internal class AnchoredBannerLoader(
    private val placementFactory: PlacementFactory,
    private val callbacks: AdMobBannerCallbacks
) : MediationBannerAd, MelsadexAdPlacementEventsDelegate {

    /**
     * Indirection over placement creation; DefaultPlacementFactory builds the real
     * MelsadexAdPlacementBanner.
     */
    interface PlacementFactory {
        fun createPlacement(
            context: Context,
            config: MelsadexAdPlacementBannerConfig,
            delegate: MelsadexAdPlacementEventsDelegate
        ): MelsadexAdPlacementBanner
    }

    /**
     * Placement and view are set together by load() and cleared together by release(). Context
     * outlives release(), so getView() can still build a fallback.
     */
    private var placement: MelsadexAdPlacementBanner? = null
    private var view: FrameLayout? = null
    private var context: Context? = null

    fun load(
        cfg: MediationBannerAdConfiguration,
        params: BannerServerParams.Anchored
    ) {
        context = cfg.context
        placement = placementFactory.createPlacement(
            context = cfg.context,
            config = params.config,
            delegate = this
        )

        // The view is captured as soon as loading starts, before any READY event, so getView() can
        // return it once AdMob is told of the fill.
        view = placement!!.loadAd()
    }

    override fun getView(): View {
        val view = view
        if (view != null) return view

        MelsadexLog.e(TAG, "getView() called before banner loaded")
        callbacks.onBannerFailed(
            AdError(0, "anchored banner view is null", TAG)
        )
        // Building the fallback needs a Context; if load() never ran, this throws
        // IllegalStateException instead.
        return AdView(context ?: error("getView() called before load()"))
    }

    override fun onPlacementEvent(
        placement: MelsadexAdPlacement<*, *>,
        event: MelsadexAdPlacementEventName,
        data: Map<String, Any>?
    ) {
        MelsadexLog.d(TAG, "onPlacementEvent: $event, data: $data")

        when (event) {
            MelsadexAdPlacementEventName.READY -> {
                // Only a Boolean true under isFillEvent counts; a missing key, a non-Boolean value
                // or false leaves the load unreported.
                val isFill = data?.get("isFillEvent") == true
                if (isFill) {
                    callbacks.onBannerLoaded(this)
                }
            }

            MelsadexAdPlacementEventName.FAILED -> {
                // A missing or non-String reason falls back to a fixed message, which also feeds
                // the error-code mapping.
                val msg = data?.get("reason") as? String ?: "Unknown error"
                callbacks.onBannerFailed(
                    AdError(MelsadexAdMobErrorMapper.mapErrorCode(msg), msg, TAG)
                )
                release()
            }

            MelsadexAdPlacementEventName.CLICKED -> {
                callbacks.reportClick()
            }

            MelsadexAdPlacementEventName.VIEWED -> {
                callbacks.reportImpression()
            }

            // Height changes are only logged; a value that is not an Int is logged as null.
            MelsadexAdPlacementEventName.HEIGHT_UPDATED -> {
                val height = data?.get("height") as? Int
                MelsadexLog.d(
                    TAG,
                    "HEIGHT_UPDATED — MelsadexAdPlacementBanner reported height: $height"
                )
            }

            else -> MelsadexLog.d(TAG, "Unhandled event: $event")
        }
    }

    private fun release() {
        placement = null
        view = null
    }

    object DefaultPlacementFactory : PlacementFactory {
        override fun createPlacement(
            context: Context,
            config: MelsadexAdPlacementBannerConfig,
            delegate: MelsadexAdPlacementEventsDelegate
        ): MelsadexAdPlacementBanner {
            return MelsadexAdPlacementBanner(context, config, delegate)
        }
    }

    companion object {
        private const val TAG = "MelsadexAdapter"
    }
}
