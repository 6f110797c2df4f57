/*
 * Prefixes each error with the partner key and origin and writes it to the local error log. create
 * records each new instance as the latest.
 */
package tv.melsadex.sdk.utils.sumologger

import tv.melsadex.sdk.utils.logger.MelsadexLog

/**
 * Remote error log of the SDK. The latest instance is the one created by the last configure; without one, errors
 * stay local.
 */
class SumoLogger(private val partnerKey: String) {

    fun sendError(origin: String, message: String, throwable: Throwable?) {
        MelsadexLog.e(TAG, "[$partnerKey] $origin: $message", throwable)
    }

    companion object {
        private const val TAG = "SumoLogger"

        @Volatile
        private var latest: SumoLogger? = null

        @JvmStatic
        fun getLatestInstance(): SumoLogger? = latest

        /**
         * A later create replaces the earlier instance.
         */
        internal fun create(partnerKey: String): SumoLogger = SumoLogger(partnerKey).also { latest = it }
    }
}
