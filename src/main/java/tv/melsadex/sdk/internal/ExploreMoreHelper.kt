package tv.melsadex.sdk.internal

import android.app.Activity

/**
 * The explore-more flow of the feed. The flow needs an explore-more offer from the page, which this SDK version
 * does not keep, so [show] ends the flow at once by running the dismissal callback.
 */
internal object ExploreMoreHelper {
    /** Feeds built while this is set show the page's test display. */
    @Volatile
    var testDisplay: Boolean = false

    fun show(activity: Activity, onDismissed: Runnable) {
        activity.runOnUiThread(onDismissed)
    }
}
