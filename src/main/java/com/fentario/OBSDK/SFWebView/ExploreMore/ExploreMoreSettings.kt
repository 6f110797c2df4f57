package com.fentario.OBSDK.SFWebView.ExploreMore

import org.json.JSONObject

/**
 * Present the explore more configuration read from the settings JSON
 * @param maxShowCount defines the max view count we show
 * @param showTimerInterval the time interval between each view
 */
data class ExploreMoreSettings(
    val maxShowCount: Int,
    val showTimerInterval: Long
) {
    companion object {
        /**
         * Supplies the value for any key absent from the settings JSON.
         */
        val DEFAULT = ExploreMoreSettings(3, 300)

        fun from(settings: JSONObject): ExploreMoreSettings {
            val exploreMoreSettings = DEFAULT

            val countKeyInRemoteSettings = "exploreMoreAppFrequencyCount"
            val timerKeyInRemoteSettings = "exploreMoreAppFrequencyInterval"

            // Missing or non-numeric values fall back to the defaults, so
            // {"exploreMoreAppFrequencyCount": 5} gives maxShowCount 5 and showTimerInterval 300.
            val count = settings.optInt(countKeyInRemoteSettings, exploreMoreSettings.maxShowCount)
            val timer = settings.optLong(timerKeyInRemoteSettings, exploreMoreSettings.showTimerInterval)

            return ExploreMoreSettings(count, timer)
        }
    }
}
