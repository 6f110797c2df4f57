/*
 * Implemented by the publisher and registered through MelsadexHelper.attachListener, whose key
 * lets the adapter look it up.
 */
package tv.melsadex.sdk.mediation

import tv.melsadex.sdk.AdOpportunityTrackerView
import tv.melsadex.sdk.AdRatio

/**
 * What a publisher hears from a mediated Melsadex banner: ratio changes and the opportunity tracker view.
 */
interface MelsadexAdapterListener {
    fun onRatioUpdated(adRatio: AdRatio)
    fun adOpportunityTrackerView(adOpportunityTrackerView: AdOpportunityTrackerView)
}
