/*
 * Carries the settings for one ad placement feed; the constructor values are read-only, while the
 * integration type is set afterwards through a chaining call.
 */
package tv.melsadex.sdk.combinedsdk.adplacement.config

import android.net.Uri

data class MelsadexAdPlacementFeedConfig @JvmOverloads constructor(
    val articleUrl: Uri,
    val widgetId: String,
    val installationKey: String,
    val widgetIndex: Int,
    val userId: String? = null,
    val darkMode: Boolean = false,
    val testDisplay: Boolean = false,
    val extId: String? = null,
    val extSecondaryId: String? = null,
    val obPubImpl: String? = null,
    val floorPrice: Int? = null,
) {
    /**
     * Declared outside the primary constructor, so equals, hashCode, toString and copy ignore it,
     * and a copy starts with null.
     */
    @MelsadexInternalIntegrationApi
    var integrationType: String? = null
        private set

    @MelsadexInternalIntegrationApi
    fun withIntegrationType(integrationType: String): MelsadexAdPlacementFeedConfig {
        this.integrationType = integrationType
        return this
    }
}
