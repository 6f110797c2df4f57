/*
 * Carries the flags and the listener key between publisher and adapter as Bundle entries. The
 * extras maps are not stored in the Bundle; Builder.build rebuilds them from the flags. So extras
 * passed straight to the constructor don't survive a toBundle and fromBundle round trip.
 */
package tv.melsadex.sdk

import android.os.Bundle

/**
 * The Melsadex settings a publisher passes to a mediated request as network extras ([toBundle]); the adapter reads
 * them back with [fromBundle].
 */
class MelsadexMediationSettings(
    val adPlacementSettings: AdPlacementSettings,
    val adRequestSettings: AdRequestSettings,
) {

    /**
     * Every key is always written, even false flags, -1 and a null page URL. fromBundle reads them
     * back as the same values.
     */
    fun toBundle(): Bundle = Bundle().apply {
        putBoolean(KEY_DEBUG, adPlacementSettings.debug)
        putBoolean(KEY_CRASH_MONITORING, adPlacementSettings.crashMonitoring)
        putBoolean(KEY_HIDE_BROWSER_URL, adPlacementSettings.browserUrlHidden)
        putInt(KEY_LISTENER, adRequestSettings.listenerKey)
        putString(KEY_PAGE_SLOT_URL, adRequestSettings.pageSlotUrl)
        putBoolean(KEY_VALIDATION, adRequestSettings.validationMode)
    }

    class Builder {
        private var debug = false
        private var crashMonitoring = true
        private var hideBrowserUrl = false
        private var listenerKey = -1
        private var pageSlotUrl: String? = null
        private var validationMode = false

        /**
         * Each switch only turns its flag on, so a flag once on stays on for that builder. Each
         * setter overwrites the last value.
         */
        fun enableDebug() = apply { debug = true }
        fun disableCrashMonitoring() = apply { crashMonitoring = false }
        fun hideBrowserUrl() = apply { hideBrowserUrl = true }
        fun setMediationListenerKey(key: Int) = apply { listenerKey = key }
        fun pageSlotUrl(url: String?) = apply { pageSlotUrl = url }
        fun enableValidationMode() = apply { validationMode = true }

        /**
         * Makes fresh maps on every call. E.g. debug and validation on with page URL u give
         * placement extras {debug=1} and request extras {pageUrl=u, validation=1}.
         */
        fun build(): MelsadexMediationSettings {
            val placementExtras = HashMap<String, String>()
            if (debug) placementExtras["debug"] = "1"
            val requestExtras = HashMap<String, String>()
            pageSlotUrl?.let { requestExtras["pageUrl"] = it }
            if (validationMode) requestExtras["validation"] = "1"
            return MelsadexMediationSettings(
                AdPlacementSettings(placementExtras, debug, crashMonitoring, hideBrowserUrl),
                AdRequestSettings(requestExtras, listenerKey, pageSlotUrl, validationMode),
            )
        }
    }

    companion object {
        private const val KEY_DEBUG = "melsadex_debug"
        private const val KEY_CRASH_MONITORING = "melsadex_crash_monitoring"
        private const val KEY_HIDE_BROWSER_URL = "melsadex_hide_browser_url"
        private const val KEY_LISTENER = "melsadex_listener_key"
        private const val KEY_PAGE_SLOT_URL = "melsadex_page_slot_url"
        private const val KEY_VALIDATION = "melsadex_validation_mode"

        /** Reads the settings of [toBundle]; a null or empty bundle gives the defaults. */
        @JvmStatic
        fun fromBundle(bundle: Bundle?): MelsadexMediationSettings {
            val builder = Builder()
            if (bundle != null) {
                // Missing keys read as the builder's defaults, so an empty bundle builds the same
                // settings as Builder().build().
                if (bundle.getBoolean(KEY_DEBUG, false)) builder.enableDebug()
                if (!bundle.getBoolean(KEY_CRASH_MONITORING, true)) builder.disableCrashMonitoring()
                if (bundle.getBoolean(KEY_HIDE_BROWSER_URL, false)) builder.hideBrowserUrl()
                // Set without a check, since -1 is both the missing-key default and the builder's
                // default.
                builder.setMediationListenerKey(bundle.getInt(KEY_LISTENER, -1))
                builder.pageSlotUrl(bundle.getString(KEY_PAGE_SLOT_URL))
                if (bundle.getBoolean(KEY_VALIDATION, false)) builder.enableValidationMode()
            }
            return builder.build()
        }
    }
}
