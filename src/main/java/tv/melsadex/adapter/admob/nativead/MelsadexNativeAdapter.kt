/*
 * Loads a Melsadex native ad for AdMob mediation. loadNativeAd checks the app id and the placement
 * id, then requests an ad from MelsadexSDK with this adapter as the NativeAdListener. A received
 * ad is handed to MelsadexNativeAdMapper, with this adapter as its mapper listener. Each outcome
 * reached after the request goes to mediationAdLoadCallback and then clears it, so later callbacks
 * do nothing. context and nativeAdOptions are set in loadNativeAd and read in onAdReceived, so an
 * ad must arrive only after a load.
 */
package tv.melsadex.adapter.admob.nativead

import android.content.Context

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.google.android.gms.ads.nativead.NativeAdOptions

import tv.melsadex.adapter.admob.MelsadexAdMobErrorMapper
import tv.melsadex.adapter.admob.MelsadexContextAdapter
import tv.melsadex.sdk.AdOpportunityTrackerView
import tv.melsadex.sdk.NativeAd
import tv.melsadex.sdk.NativeAdListener
import tv.melsadex.sdk.MelsadexMediationSettings
import tv.melsadex.sdk.MelsadexSDK
import tv.melsadex.sdk.mediation.MelsadexAdapterListener
import tv.melsadex.sdk.utils.logger.MelsadexLog

/**
 * Melsadex Mediation Native Ad Adapter
 */
open class MelsadexNativeAdapter internal constructor() : MelsadexContextAdapter(), NativeAdListener,
    MelsadexNativeAdMapper.NativeAdMapperListener {

    /**
     * The tracker view is kept and forwarded to publisherListener when one exists.
     */
    private var trackerView: AdOpportunityTrackerView? = null

    private var publisherListener: MelsadexAdapterListener? = null

    private lateinit var context: Context
    private lateinit var nativeAdOptions: NativeAdOptions

    private var mediationAdLoadCallback: MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback>? =
        null
    private var nativeAd: NativeAd? = null

    private var nativeAdListener: MediationNativeAdCallback? = null

    override fun adOpportunityTrackerView(trackerView: AdOpportunityTrackerView) {
        this.trackerView = trackerView
        publisherListener?.adOpportunityTrackerView(trackerView)
    }

    override fun loadNativeAd(
        mediationConfiguration: MediationNativeAdConfiguration,
        callback: MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback>
    ) {
        mediationAdLoadCallback = callback
        context = mediationConfiguration.context
        nativeAdOptions = mediationConfiguration.nativeAdOptions

        // A non-null result is an AdError that ends the load before any request is made.
        checkAppId(context, TAG)?.let {
            callback.onFailure(it)
            return
        }

        // The server parameter "parameter" holds the placement id as text, so "1234" becomes 1234.
        // A missing or non-numeric value throws and is reported as failure code 1.
        val pid = try {
            mediationConfiguration.serverParameters.getString("parameter")!!
                .toInt()
        } catch (e: Exception) {
            callback.onFailure(
                AdError(
                    1,
                    "PID is null. aborted.",
                    TAG
                )
            )
            return
        }
        try {
            val settings = MelsadexMediationSettings.fromBundle(mediationConfiguration.mediationExtras)
            addingContextInfos(settings)
            // The listener key in the request settings chooses the publisher listener; the result
            // can be null.
            publisherListener = setupPublisherListenerIfAvailable(settings.adRequestSettings.listenerKey)
            // Results come back asynchronously through onAdReceived, onAdError or
            // onFailToReceiveAd on this adapter.
            MelsadexSDK.createNativePlacement(
                context,
                pid,
                settings.adPlacementSettings
            ).requestAd(
                settings.adRequestSettings,
                this
            )
        } catch (e: Throwable) {
            MelsadexLog.e(TAG, "Native load failed", e)
            mediationAdLoadCallback?.onFailure(
                AdError(
                    0,
                    e.message ?: "Native load failed",
                    TAG
                )
            )
            // Clearing the callback after a synchronous failure keeps any later SDK callback from
            // reporting a second outcome.
            mediationAdLoadCallback = null
        }
    }

    /**
     * The mapper is not stored. It reports back through onMappingSuccess or onMappingFailed,
     * possibly before its constructor returns.
     */
    override fun onAdReceived(nativeAd: NativeAd) {
        this.nativeAd = nativeAd

        MelsadexNativeAdMapper(
            context = context,
            nativeAd = nativeAd,
            options = nativeAdOptions,
            mapperListener = this
        )
    }

    /**
     * The SDK's numeric code is not used; the AdMob code is derived from the description text.
     */
    override fun onAdError(code: Int, description: String) {
        mediationAdLoadCallback?.onFailure(
            AdError(
                MelsadexAdMobErrorMapper.mapErrorCode(description),
                description,
                TAG
            )
        )
        mediationAdLoadCallback = null
    }

    override fun onFailToReceiveAd(failReason: String) {
        mediationAdLoadCallback?.onFailure(
            AdError(
                MelsadexAdMobErrorMapper.mapErrorCode(failReason),
                failReason,
                TAG
            )
        )
        mediationAdLoadCallback = null
    }

    override fun onMappingFailed(message: String?) {
        // A null message gets a fallback, so the error mapper and AdMob always receive text.
        val reason = message ?: "Mapping failed"
        mediationAdLoadCallback?.onFailure(
            AdError(
                MelsadexAdMobErrorMapper.mapErrorCode(reason),
                reason,
                TAG
            )
        )
        mediationAdLoadCallback = null
    }

    override fun onMappingSuccess(adMapper: MelsadexNativeAdMapper) {
        // AdMob's onSuccess returns the callback used for later ad events, and it is kept in
        // nativeAdListener.
        nativeAdListener = mediationAdLoadCallback?.onSuccess(adMapper)
        mediationAdLoadCallback = null
    }

    companion object {
        const val TAG = "MelsadexNativeAdapter"
    }
}
