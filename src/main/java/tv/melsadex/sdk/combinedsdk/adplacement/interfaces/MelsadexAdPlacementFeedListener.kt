/*
 * Lets the host pass configuration and dark-mode changes to a web placement.
 */
package tv.melsadex.sdk.combinedsdk.adplacement.interfaces

/**
 * Host-side changes a web placement reacts to.
 */
interface MelsadexAdPlacementFeedListener {
    fun onActivityConfigurationChanged()
    fun toggleDarkMode(darkMode: Boolean)
}
