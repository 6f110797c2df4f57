/*
 * Thin wrappers over android.util.Log, marked @JvmStatic for Java callers. e takes an optional
 * throwable, whose stack trace is logged when present.
 */
package tv.melsadex.sdk.utils.logger

import android.util.Log

/**
 * The SDK's log: every line goes to logcat under the caller's tag.
 */
object MelsadexLog {
    @JvmStatic
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }
}
