/*
 * Loads a classic in-read banner by numeric placement id and relays the SDK's listener events to
 * the shared banner callbacks. load() applies settings from the mediation extras and looks up an
 * optional adapter listener by key. It then requests an ad with this object as the listener. The
 * received view goes out through the callbacks, and ratio changes go to that listener.
 */
package tv.melsadex.adapter.admob.banner

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import tv.melsadex.adapter.admob.MelsadexAdMobErrorMapper
import tv.melsadex.sdk.AdOpportunityTrackerView
import tv.melsadex.sdk.AdRatio
import tv.melsadex.sdk.InReadAdViewListener
import tv.melsadex.sdk.MelsadexMediationSettings
import tv.melsadex.sdk.MelsadexSDK
import tv.melsadex.sdk.mediation.MelsadexAdapterListener
import tv.melsadex.sdk.renderer.InReadAdView

internal class ClassicBannerLoader(
    private val classicContext: ClassicContext,
    private val callbacks: AdMobBannerCallbacks
) : InReadAdViewListener {

    interface ClassicContext {
        fun applySettings(settings: MelsadexMediationSettings)
        fun getListener(listenerKey: Int): MelsadexAdapterListener?
    }

    private var listener: MelsadexAdapterListener? = null

    @Throws(InterruptedException::class)
    fun load(
        cfg: MediationBannerAdConfiguration,
        params: BannerServerParams.Classic
    ) {
        val settings = MelsadexMediationSettings.fromBundle(cfg.mediationExtras)
        classicContext.applySettings(settings)
        // The lookup can return null, so every later forwarding to the listener is skipped when it
        // is null.
        listener = classicContext.getListener(settings.adRequestSettings.listenerKey)

        val placement = MelsadexSDK.createInReadPlacement(
            cfg.context,
            params.pid,
            settings.adPlacementSettings
        )
        placement.requestAd(settings.adRequestSettings, this)
    }

    override fun onAdReceived(ad: InReadAdView, adRatio: AdRatio) {
        // The lambda converts to a MediationBannerAd whose getView() returns the received
        // InReadAdView itself.
        callbacks.onBannerLoaded { ad }
        listener?.onRatioUpdated(adRatio)
    }

    override fun onAdRatioUpdate(adRatio: AdRatio) {
        listener?.onRatioUpdated(adRatio)
    }

    /**
     * The AdMob error code is derived from the reason text through the shared mapper, as in
     * onAdError.
     */
    override fun onFailToReceiveAd(failReason: String) {
        callbacks.onBannerFailed(
            AdError(
                MelsadexAdMobErrorMapper.mapErrorCode(failReason),
                failReason,
                TAG
            )
        )
    }

    override fun onAdError(code: Int, description: String) {
        callbacks.onBannerFailed(
            AdError(
                MelsadexAdMobErrorMapper.mapErrorCode(description),
                description,
                TAG
            )
        )
    }

    override fun adOpportunityTrackerView(trackerView: AdOpportunityTrackerView) {
        listener?.adOpportunityTrackerView(trackerView)
    }

    override fun onAdImpression() {
        callbacks.reportImpression()
    }

    override fun onAdClicked() {
        callbacks.reportClick()
    }

    override fun onAdClosed() {
        callbacks.onAdClosed()
    }

    /**
     * Fullscreen expansion is reported to AdMob as an open and collapse as a close, so onAdClosed
     * and a collapse produce the same report.
     */
    override fun onAdExpandedToFullscreen() {
        callbacks.onAdOpened()
    }

    override fun onAdCollapsedFromFullscreen() {
        callbacks.onAdClosed()
    }

    companion object {
        private const val TAG = "MelsadexAdapter"
    }
}
