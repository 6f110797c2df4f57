/*
 * Base class for the Melsadex AdMob adapters. It reports initialization success at once and
 * exposes fixed SDK and adapter versions. It also gives subclasses helpers to check the app's
 * package name, look up a publisher listener and tag mediation settings with AdMob context before
 * a placement is built.
 */
package tv.melsadex.adapter.admob

import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.VersionInfo
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationConfiguration
import java.util.AbstractMap
import tv.melsadex.sdk.MelsadexMediationSettings
import tv.melsadex.sdk.mediation.MelsadexAdapterListener
import tv.melsadex.sdk.mediation.MelsadexHelper
import tv.melsadex.sdk.utils.logger.MelsadexLog

abstract class MelsadexContextAdapter : Adapter() {
    /**
     * Ignores the configurations and always reports success synchronously.
     */
    override fun initialize(
        context: Context,
        initializationCompleteCallback: InitializationCompleteCallback,
        mediationConfigurations: List<MediationConfiguration?>
    ) = initializationCompleteCallback.onInitializationSucceeded()

    /**
     * Splits the dotted string into three integers, so "6.2.1" gives VersionInfo(6, 2, 1). Fewer
     * than three parts yields 0.0.0, and a non-numeric part would throw from toInt.
     */
    override fun getSDKVersionInfo(): VersionInfo =
        "6.2.1".split(".").let {
            if (it.size >= 3) VersionInfo(it[0].toInt(), it[1].toInt(), it[2].toInt()) else VersionInfo(0, 0, 0)
        }

    override fun getVersionInfo(): VersionInfo =
        "23.6.0".split(".").let {
            if (it.size >= 3) VersionInfo(it[0].toInt(), it[1].toInt(), it[2].toInt()) else VersionInfo(0, 0, 0)
        }

    companion object {
        private const val TAG = "MelsadexAdapter"
    }

    /**
     * Any exception from MelsadexHelper.getListener is logged as a warning and becomes null, so
     * callers must treat the listener as optional.
     */
    protected fun setupPublisherListenerIfAvailable(listenerHash: Int): MelsadexAdapterListener? =
        try {
            MelsadexHelper.getListener(listenerHash)
        } catch (e: Exception) {
            MelsadexLog.w(TAG, "No helper were implemented")
            null
        }

    @Suppress("UNCHECKED_CAST")
    protected fun addingContextInfos(mediationSettings: MelsadexMediationSettings) {
        // Both casts assume the SDK's extras maps are AbstractMap instances; any other map type
        // makes the cast throw ClassCastException.
        val requestExtras = mediationSettings.adRequestSettings.extras as AbstractMap<String, String>
        val placementExtras = mediationSettings.adPlacementSettings.extras as AbstractMap<String, String>

        requestExtras.apply {
            // A listenerKey of -1 gives "0"; any other key gives "1".
            put(
                "hasSubscribedToAdResizing",
                if (mediationSettings.adRequestSettings.listenerKey != -1) "1" else "0"
            )
        }

        placementExtras.apply {
            put("mediation", "admob")
            put("mediationVersion", "23.6.0")
        }
    }

    protected fun checkAppId(
        context: Context,
        tag: String,
    ): AdError? {
        val deviceAppId = context.applicationContext?.packageName

        // A null application context or a null or blank package name produces the error; callers
        // stop the load on any non-null result.
        return if (deviceAppId.isNullOrBlank()) {
            AdError(
                8,
                "App bundle/package name missing",
                tag,
            )
        } else {
            null
        }
    }
}
