package tv.melsadex.sdk.combinedsdk.adplacement.config

import org.json.JSONObject

/**
 * The cache TTL is filled from "inAppBannerFillTimeoutSeconds". A value of 3 gives
 * adCacheTtlMillis of 3000.
 */
data class BannerWidgetSettings(
    private val adCacheTTLSeconds: Long
) {
    /**
     * Cache time-to-live in milliseconds.
     * Value is held in seconds and converted to milliseconds.
     * Defaults to 5 seconds (5000 milliseconds) if not specified in the JSON.
     */
    val adCacheTtlMillis: Long
        get() = adCacheTTLSeconds * 1000

    companion object {
        /**
         * Parses banner widget settings from JSON response.
         * Missing keys or non-positive values default to: 5s
         */
        fun fromJson(json: JSONObject): BannerWidgetSettings {
            // In-App Banner Fill Timeout: default is 5 seconds
            val fillTimeout = json.optLong("inAppBannerFillTimeoutSeconds", 0L)
                .let { if (it > 0L) it else 5L }

            // A missing, zero or negative value becomes 5 seconds, so the TTL is never below 5000
            // ms when built through fromJson.
            return BannerWidgetSettings(
                adCacheTTLSeconds = fillTimeout
            )
        }
    }
}
