package tv.melsadex.adapter.admob

import tv.melsadex.sdk.loader.AdLoaderError

/**
 * Maps Melsadex SDK loader error / event reason strings to AdMob error codes.
 */
internal object MelsadexAdMobErrorMapper {

    private val placementPrefixes = listOf("inReadPlacement", "nativePlacement")

    /** Maps a Melsadex loader/event reason string to an AdMob `AdError` code. */
    fun mapErrorCode(reason: String): Int = when {
        // Branches are tested top to bottom, so the first matching reason decides the code.
        reason == AdLoaderError.NOT_FILLED -> 9

        reason == AdLoaderError.NETWORK_ERROR || reason == AdLoaderError.TIMEOUT -> 2

        reason == AdLoaderError.SERVER_ERROR -> 0

        reason == "badResponse" ||
                reason == "incompatibleAdReceived" ||
                reason == "incompatibility-context" ||
                reason.startsWith("vastError") -> 11

        // Needs both the "-disabled" suffix and a known placement prefix; "foo-disabled" alone
        // falls through to 0.
        reason.endsWith("-disabled") &&
                placementPrefixes.any { reason.startsWith(it) } -> 1

        else -> 0
    }
}
