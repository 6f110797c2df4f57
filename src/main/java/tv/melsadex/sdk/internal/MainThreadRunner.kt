/*
 * Builds the per-widget cache key and moves UI work onto the main thread.
 */
package tv.melsadex.sdk.internal

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Example key: widget W1, no url, external id E9, not a platform request gives "W1|E9|". A null
 * request gives "null|null|".
 */
internal object MainThreadRunner {
    /** The key of a request's widget and article: caches and flags are kept per key. */
    @JvmStatic
    fun getKey(request: AdRequest2?): String =
        "${request?.widgetId}|${request?.url ?: request?.externalId}|${(request as? PlatformAdRequest)?.bundleUrl ?: ""}"

    /** Runs [block] on the main thread: at once when already there, else posted to the context's main looper. */
    @JvmStatic
    fun run(context: Context, block: () -> Unit) {
        // A posted block runs later, after the caller has returned.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(context.mainLooper).post(block)
    }
}
