/*
 * Counts one opportunity per view instance, however often the view is detached and attached again.
 */
package tv.melsadex.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.view.View

/**
 * A zero-size view that a host places where the ad opportunity is; when it is first attached the opportunity is
 * counted at [trackingUrl].
 */
@SuppressLint("ViewConstructor")
class AdOpportunityTrackerView(context: Context, private val trackingUrl: String?) : View(context) {
    private var tracked = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (tracked) return
        tracked = true
        // A null URL still sets the flag but sends nothing.
        trackingUrl?.let { AdServer.ping(it) }
    }
}
