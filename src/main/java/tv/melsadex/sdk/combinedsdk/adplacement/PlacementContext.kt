/*
 * Finds a context's Activity through a replaceable provider. The default provider walks base
 * contexts until it meets an Activity.
 */
package tv.melsadex.sdk.combinedsdk.adplacement

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * Finds the Activity behind a placement's context, unwrapping ContextWrappers.
 */
internal object PlacementContext {

    fun interface ActivityProvider {
        fun getActivity(context: Context): Activity?
    }

    var activityProvider: ActivityProvider = ActivityProvider { context ->
        var current: Context? = context
        // Stops at a context that is neither an Activity nor a ContextWrapper and then returns
        // null, as it does for an application context.
        while (current != null && current !is Activity) {
            current = (current as? ContextWrapper)?.baseContext
        }
        current as? Activity
    }

    fun findActivity(context: Context): Activity? = activityProvider.getActivity(context)
}
