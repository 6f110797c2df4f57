/*
 * The type parameter C only names the config; no member uses it.
 */
package tv.melsadex.sdk.combinedsdk.adplacement.interfaces.core

/**
 * A placement built from a config of type [C]; [loadAd] starts it and returns what the host shows or observes.
 */
interface MelsadexAdPlacement<C, V> {
    fun loadAd(): V
}
