package tv.melsadex.sdk.combinedsdk.adplacement.config

import org.json.JSONObject

/**
 * The constructor defaults match the fromJson fallbacks: false, 3600 seconds and 5 seconds.
 */
data class InterstitialWidgetSettings(
    val closeAdAfterClick: Boolean = false,
    private val adCacheTTLSeconds: Long = 60 * 60L,
    private val fillTimeoutSeconds: Long = 5
) {
    /**
     * Cache time-to-live in seconds.
     * Defaults to 1 hour (3600 seconds) if not specified in the JSON.
     */
    val adCacheTtlSeconds: Long
        get() = adCacheTTLSeconds

    /**
     * A value of 5 seconds gives 5000 milliseconds. The cache TTL, by contrast, stays in seconds.
     */
    val fillTimeoutMillis: Long
        get() = fillTimeoutSeconds * 1000

    /**
     * fromJson always returns an instance. Each numeric key falls back on its own when it is
     * missing, zero or negative, so one bad value does not reset the others.
     */
    companion object {
        /**
         * Parses interstitial widget settings from JSON response.
         * Missing keys or non-positive values default to: false, 3600s(1h), 5s
         */
        fun fromJson(json: JSONObject): InterstitialWidgetSettings {

            // Close Ad After Click Setting: default is false
            val closeAdAfterClick = json.optBoolean("inAppInterstitialCloseAdAfterClick", false)
            // Interstitial Ad Cache TTL: default is 1 hour (3600 seconds)
            val adCacheTTL = json.optLong("inAppInterstitialAdCacheTTLSeconds", 0L)
                .let { if (it > 0L) it else 60 * 60L }
            // In-App Interstitial Fill Timeout: default is 5 seconds
            val fillTimeout = json.optLong("inAppInterstitialFillTimeoutSeconds", 0L)
                .let { if (it > 0L) it else 5L }

            return InterstitialWidgetSettings(
                closeAdAfterClick = closeAdAfterClick,
                adCacheTTLSeconds = adCacheTTL,
                fillTimeoutSeconds = fillTimeout
            )
        }
    }
}
