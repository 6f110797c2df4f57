/*
 * A single object holds the SDK's global switches and its one-time setup. configure fills
 * SdkConfig with fresh widget settings and the partner key, then starts error reporting and the
 * remote logger with that same key. The two factory methods build placements from a context, a
 * placement id and settings.
 */
package tv.melsadex.sdk

import android.app.Application
import android.content.Context
import com.fentario.OBSDK.Errors.OBErrorReporting
import tv.melsadex.sdk.internal.SdkConfig
import tv.melsadex.sdk.internal.WidgetState
import tv.melsadex.sdk.utils.sumologger.SumoLogger

/**
 * Entry point of the Melsadex SDK.
 */
object MelsadexSDK {

    /** Test mode of the web placements (the interstitial then keeps its cache TTL in the preferences). */
    @JvmStatic
    var testMode: Boolean = false

    /**
     * Base URL of the Melsadex ad server that InRead and native placements ask; the system property
     * "melsadex.adServerUrl" overrides it.
     */
    @JvmStatic
    var adServerUrl: String = System.getProperty("melsadex.adServerUrl") ?: "https://ads.melsadex.tv/"

    /**
     * Configures the SDK with the partner key; throws [com.fentario.OBSDK.OutbrainException] for an empty key.
     * Only the first accepted key counts.
     */
    @JvmStatic
    fun configure(application: Application, partnerKey: String) {
        val sdkConfig = SdkConfig.getInstance()
        // Once SdkConfig reports itself initialized, later calls return here, so settings, key,
        // error reporting and logger stay as the first call left them.
        if (sdkConfig.isInitialized) return
        sdkConfig.setSettings(WidgetState())
        sdkConfig.setPartnerKey(partnerKey)
        OBErrorReporting.init(application.applicationContext, partnerKey)
        SumoLogger.create(partnerKey)
    }

    /**
     * Each call builds a new placement, and this object keeps no reference to it.
     */
    @JvmStatic
    fun createInReadPlacement(context: Context, pid: Int, settings: AdPlacementSettings): InReadPlacement =
        InReadPlacement(context, pid, settings)

    @JvmStatic
    fun createNativePlacement(context: Context, pid: Int, settings: AdPlacementSettings): NativePlacement =
        NativePlacement(context, pid, settings)
}
