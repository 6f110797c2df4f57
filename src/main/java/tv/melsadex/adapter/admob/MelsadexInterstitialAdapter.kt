/*
 * Loads and shows a Melsadex interstitial on behalf of AdMob. It parses the JSON server parameter
 * into a placement config and starts the placement, then receives placement events as its delegate
 * and relays them to AdMob. A load callback is held only while a load is pending. READY swaps it
 * for the show callback returned by onSuccess, which later events and showAd report to. Failure
 * and dismissal both call cleanUp, so each instance serves one load-and-show cycle.
 */
package tv.melsadex.adapter.admob

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import org.json.JSONObject
import tv.melsadex.sdk.combinedsdk.MelsadexAdPlacementEventName
import tv.melsadex.sdk.combinedsdk.adplacement.MelsadexAdPlacementInterstitial
import tv.melsadex.sdk.combinedsdk.adplacement.config.MelsadexAdPlacementInterstitialConfig
import tv.melsadex.sdk.combinedsdk.adplacement.interfaces.MelsadexAdPlacementEventsDelegate
import tv.melsadex.sdk.combinedsdk.adplacement.interfaces.core.MelsadexAdPlacement
import tv.melsadex.sdk.utils.logger.MelsadexLog

class MelsadexInterstitialAdapter : MelsadexContextAdapter(), MediationInterstitialAd, MelsadexAdPlacementEventsDelegate {

    /**
     * Assigned before loadAd runs, so events raised during loading and a later cleanUp can reach
     * it.
     */
    private var placement: MelsadexAdPlacementInterstitial? = null
    /**
     * Non-null only while a load is pending; every path that settles the load sets it back to
     * null, and FAILED uses it to tell a load failure from a show failure.
     */
    private var mediationAdLoadCallback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>? = null
    /**
     * Set only by READY from onSuccess; until then every show-side report is a no-op.
     */
    private var interstitialAdCallback: MediationInterstitialAdCallback? = null

    override fun loadInterstitialAd(
        mediationConfiguration: MediationInterstitialAdConfiguration,
        callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
    ) {
        MelsadexLog.d(TAG, "loadInterstitialAd called")

        // Stored before the checks so that each early failure can report through it and then clear
        // it.
        this.mediationAdLoadCallback = callback

        val context = mediationConfiguration.context
        val appIdError = checkAppId(context, TAG)
        if (appIdError != null) {
            mediationAdLoadCallback?.onFailure(appIdError)
            this.mediationAdLoadCallback = null
            return
        }

        val serverParameters = mediationConfiguration.serverParameters.getString(KEY_PARAMETER)

        MelsadexLog.d(TAG, "Server parameters: $serverParameters")

        // A missing or empty parameter fails with code 1 without attempting to parse.
        if (serverParameters.isNullOrEmpty()) {
            mediationAdLoadCallback?.onFailure(
                AdError(
                    1,
                    "Server parameters are missing or empty",
                    TAG
                )
            )
            this.mediationAdLoadCallback = null
            return
        }

        // Malformed JSON or a missing required key throws here and is reported as code 1 with the
        // exception message.
        val config = try {
            parseServerParameters(serverParameters)
        } catch (ex: Exception) {
            MelsadexLog.e(TAG, "Failed to parse server parameters: ${ex.message}")
            mediationAdLoadCallback?.onFailure(
                AdError(
                    1,
                    "Invalid server parameters: ${ex.message}",
                    TAG
                )
            )
            this.mediationAdLoadCallback = null
            return
        }

        // Catches Throwable, so errors as well as exceptions become a code 0 failure. cleanUp then
        // releases a placement that was already created.
        try {
            MelsadexAdPlacementInterstitial(context, config, this).also { placement = it }.loadAd()
        } catch (ex: Throwable) {
            MelsadexLog.e(TAG, "Interstitial load failed", ex)
            mediationAdLoadCallback?.onFailure(
                AdError(
                    0,
                    ex.message ?: "Interstitial load failed",
                    TAG
                )
            )
            cleanUp()
        }
    }

    /**
     * articleUrl, widgetId and installationKey are required, because getString throws when they
     * are absent. For {"articleUrl":"u","widgetId":"w","installationKey":"k"}, the widget index is
     * 0, dark mode is false and every optional field is null.
     */
    private fun parseServerParameters(serverParameters: String): MelsadexAdPlacementInterstitialConfig {
        val json = JSONObject(serverParameters)

        return MelsadexAdPlacementInterstitialConfig(
            json.getString(KEY_ARTICLE_URL),
            json.getString(KEY_WIDGET_ID),
            json.getString(KEY_INSTALLATION_KEY),
            json.optInt(KEY_WIDGET_INDEX, 0),
            json.readOptionalString(KEY_USER_ID),
            json.optBoolean(KEY_DARK_MODE, false),
            json.readOptionalString(KEY_EXT_ID),
            json.readOptionalString(KEY_EXT_SECONDARY_ID),
            json.readOptionalString(KEY_OB_PUB_IMP),
            json.readOptionalInt(KEY_FLOOR_PRICE)
        ).withIntegrationType("admob")
    }

    private fun cleanUp() {
        placement?.clean()
        placement = null
        mediationAdLoadCallback = null
        interstitialAdCallback = null
    }

    override fun onPlacementEvent(
        placement: MelsadexAdPlacement<*, *>,
        event: MelsadexAdPlacementEventName,
        data: Map<String, Any>?
    ) {
        MelsadexLog.d(TAG, "onPlacementEvent: $event, data: $data")
        when (event) {
            MelsadexAdPlacementEventName.READY -> {
                // Clearing the load callback makes any later FAILED event count as a show failure.
                interstitialAdCallback = mediationAdLoadCallback?.onSuccess(this)
                mediationAdLoadCallback = null
            }
            MelsadexAdPlacementEventName.FAILED -> {
                // A missing or non-String reason becomes "Unknown error", which the mapper's else
                // branch turns into code 0. For example, "badResponse" maps to 11.
                val reason = data?.get(KEY_REASON) as? String ?: "Unknown error"
                val errorCode = MelsadexAdMobErrorMapper.mapErrorCode(reason)
                val adMobError = AdError(
                    errorCode,
                    reason,
                    TAG
                )
                if (mediationAdLoadCallback != null) {
                    mediationAdLoadCallback?.onFailure(adMobError)
                } else {
                    interstitialAdCallback?.onAdFailedToShow(adMobError)
                }
                // After either kind of failure the instance drops its placement and callbacks, and
                // later events report nothing.
                cleanUp()
            }
            // Deliberately ignored; only PRESENTED and DISMISSED reach AdMob.
            MelsadexAdPlacementEventName.WILL_PRESENT, MelsadexAdPlacementEventName.WILL_DISMISS -> {
            }
            MelsadexAdPlacementEventName.PRESENTED -> {
                interstitialAdCallback?.onAdOpened()
            }
            MelsadexAdPlacementEventName.DISMISSED -> {
                interstitialAdCallback?.onAdClosed()
                // Releasing the placement after close means a second showAd reports "not ready".
                cleanUp()
            }
            MelsadexAdPlacementEventName.CLICKED -> {
                interstitialAdCallback?.reportAdClicked()
            }
            MelsadexAdPlacementEventName.VIEWED -> {
                interstitialAdCallback?.reportAdImpression()
            }
            else -> {
                MelsadexLog.d(TAG, "Unhandled event: $event")
            }
        }
    }

    /**
     * Showing needs an Activity; any other Context fails to show with code 0 and leaves the
     * placement intact.
     */
    override fun showAd(context: Context) {
        MelsadexLog.d(TAG, "showAd called")

        val activity = context as? Activity
        if (activity == null) {
            MelsadexLog.e(TAG, "Context is not an Activity, cannot show interstitial")
            interstitialAdCallback?.onAdFailedToShow(
                AdError(
                    0,
                    "Context is not an Activity",
                    TAG
                )
            )
            return
        }

        val currentPlacement = placement
        // The placement is null before loading starts and after cleanUp; isReady guards against
        // showing before READY.
        if (currentPlacement == null || !currentPlacement.isReady()) {
            MelsadexLog.e(TAG, "Interstitial ad is not ready to be shown")
            interstitialAdCallback?.onAdFailedToShow(
                AdError(
                    0,
                    "Interstitial ad is not ready",
                    TAG
                )
            )
            return
        }

        // A false result reports a show failure but does not clean up, so the placement stays
        // available.
        val success = currentPlacement.show(activity)
        if (!success) {
            interstitialAdCallback?.onAdFailedToShow(
                AdError(
                    0,
                    "Failed to show interstitial ad",
                    TAG
                )
            )
        }
    }

    companion object {
        const val TAG = "MelsadexInterstitialAdapter"

        private const val KEY_PARAMETER = "parameter"
        private const val KEY_REASON = "reason"

        private const val KEY_ARTICLE_URL = "articleUrl"
        private const val KEY_WIDGET_ID = "widgetId"
        private const val KEY_INSTALLATION_KEY = "installationKey"
        private const val KEY_WIDGET_INDEX = "widgetIndex"
        private const val KEY_USER_ID = "userId"
        private const val KEY_DARK_MODE = "darkMode"
        private const val KEY_EXT_ID = "extId"
        private const val KEY_EXT_SECONDARY_ID = "extSecondaryId"
        private const val KEY_OB_PUB_IMP = "obPubImp"
        private const val KEY_FLOOR_PRICE = "pbf"

        /**
         * Absent keys and JSON null give null, and a value getInt cannot convert is swallowed as
         * null. For example, "pbf":12 gives 12 and "pbf":"abc" gives null.
         */
        private fun JSONObject.readOptionalInt(key: String): Int? =
            if (isNull(key).not() && has(key)) runCatching { getInt(key) }.getOrNull() else null

        /**
         * JSON null, a blank value or the literal text "null" all give null. For example,
         * "userId":"" gives null.
         */
        private fun JSONObject.readOptionalString(key: String): String? =
            if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() && it != "null" }
    }
}
