/*
 * Holds interstitial placement settings, with defaults for everything except article URL, widget
 * ID and installation key. withIntegrationType changes this instance and returns it for chaining.
 */
package tv.melsadex.sdk.combinedsdk.adplacement.config

data class MelsadexAdPlacementInterstitialConfig @JvmOverloads constructor(
  public val articleUrl: String,
  public val widgetId: String,
  public val installationKey: String,
  public val widgetIndex: Int = 0,
  public val userId: String? = null,
  public val darkMode: Boolean = false,
  public val extId: String? = null,
  public val extSecondaryId: String? = null,
  public val obPubImp: String? = null,
  public val floorPrice: Int? = null,
 ) {
  /**
   * Declared outside the primary constructor, so equals, hashCode, toString and copy ignore it.
   */
  @MelsadexInternalIntegrationApi
  public var integrationType: String? = null
    private set

  @MelsadexInternalIntegrationApi
  public fun withIntegrationType(integrationType: String): MelsadexAdPlacementInterstitialConfig {
    this.integrationType = integrationType
    return this
  }
}
