/*
 * Receives the advertising id, or null when none is given.
 */
package tv.melsadex.sdk.combinedsdk.privacy

fun interface AdvertisingIDCallback {
    fun onAdvertisingIDReceived(advertisingId: String?)
}
