/*
 * Plain string constants shared by reporters and the mapper; renaming a value changes what the
 * mapper receives.
 */
package tv.melsadex.sdk.loader

/**
 * Failure reasons that placements and loaders report; MelsadexAdMobErrorMapper turns them into AdMob codes.
 */
object AdLoaderError {
    const val NOT_FILLED = "notFilled"
    const val NETWORK_ERROR = "networkError"
    const val TIMEOUT = "timeout"
    const val SERVER_ERROR = "serverError"
}
