/*
 * Loads AdMob banner ads through the Melsadex SDK. Each load wraps the AdMob callback in
 * AdMobBannerCallbacksImpl and first rejects apps that have no package name. It then parses the
 * server "parameter" string and hands it to a classic or anchored loader, or fails with the parsed
 * error code. Any exception during the load is logged and reported through the same callbacks.
 */
package tv.melsadex.adapter.admob

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import tv.melsadex.adapter.admob.banner.AdMobBannerCallbacksImpl
import tv.melsadex.adapter.admob.banner.AnchoredBannerLoader
import tv.melsadex.adapter.admob.banner.BannerServerParams
import tv.melsadex.adapter.admob.banner.ClassicBannerLoader
import tv.melsadex.sdk.MelsadexMediationSettings
import tv.melsadex.sdk.mediation.MelsadexAdapterListener
import tv.melsadex.sdk.utils.logger.MelsadexLog

class MelsadexAdapter : MelsadexContextAdapter() {

    /**
     * Exposes the protected helpers of MelsadexContextAdapter to ClassicBannerLoader; this single
     * instance is shared by every banner load on this adapter.
     */
    private val classicContext = object : ClassicBannerLoader.ClassicContext {
        // Delegates to addingContextInfos, which writes the resizing flag and mediation tags into
        // the settings' extras.
        override fun applySettings(settings: MelsadexMediationSettings) =
            addingContextInfos(settings)

        // Yields null instead of throwing when no listener is registered under the key.
        override fun getListener(listenerKey: Int): MelsadexAdapterListener? =
            setupPublisherListenerIfAvailable(listenerKey)
    }

    override fun loadBannerAd(
        mediationConfiguration: MediationBannerAdConfiguration,
        callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>,
    ) {
        val callbacks = AdMobBannerCallbacksImpl(callback)
        // runCatching turns any exception from the app check, the parsing or either loader into
        // the single failure report at the end.
        runCatching {
            checkAppId(mediationConfiguration.context, TAG)?.let {
                callbacks.onBannerFailed(it)
                // Because runCatching is inline, this return leaves loadBannerAd itself, so the
                // onFailure handler below never reports a second error.
                return
            }

            val rawParameters = mediationConfiguration.serverParameters.getString(KEY_PARAMETER)
            when (val params = BannerServerParams.parse(rawParameters)) {
                is BannerServerParams.Classic ->
                    ClassicBannerLoader(classicContext, callbacks).load(mediationConfiguration, params)

                is BannerServerParams.Anchored ->
                    AnchoredBannerLoader(AnchoredBannerLoader.DefaultPlacementFactory, callbacks)
                        .load(mediationConfiguration, params)

                is BannerServerParams.Invalid ->
                    callbacks.onBannerFailed(AdError(params.errorCode, params.reason, TAG))
            }
        }.onFailure { cause ->
            MelsadexLog.e(TAG, "Banner load failed", cause)
            // A thrown exception with no message still produces a readable reason.
            callbacks.onBannerFailed(AdError(0, cause.message ?: "Banner load failed", TAG))
        }
    }

    companion object {
        const val TAG = "MelsadexAdapter"
        private const val KEY_PARAMETER = "parameter"
    }
}
