package tv.melsadex.sdk.combinedsdk.adplacement.config

import android.net.Uri

import kotlin.jvm.JvmOverloads

/**
 * @param widgetId - The key of the Melsadex placement you want the ad to come from.

 * @param articleUrl - The URI of the page the Melsadex placement is on.

 * @param installationKey - The installation key provided to Melsadex.

 * @param widgetIndex - The placement index of your Melsadex ad if multiple ad placement.
 */
data class MelsadexAdPlacementBannerConfig @JvmOverloads constructor (
    val articleUrl: Uri,
    val widgetId: String,
    val installationKey: String,
    val widgetIndex: Int,
    val userId: String? = null,
    val darkMode: Boolean = false,
    val testDisplay: Boolean = false,
    val extId: String? = null,
    val extSecondaryId: String? = null,
    val obPubImp: String? = null,
    val floorPrice: Int? = null
) {
    /**
     * Declared outside the constructor, so equals, hashCode, toString and copy ignore it, and a
     * copy() starts with null here.
     */
    @MelsadexInternalIntegrationApi
    var integrationType: String? = null
        private set

    @MelsadexInternalIntegrationApi
    fun withIntegrationType(integrationType: String): MelsadexAdPlacementBannerConfig {
        // Changes this instance and returns it rather than a copy, so every holder of this config
        // sees the new value.
        this.integrationType = integrationType
        return this
    }
}
