package tv.melsadex.sdk.internal

import android.content.Context
import android.os.Handler
import android.os.Looper

internal object MainThreadRunner {
    /** Runs [block] on the main thread: at once when already there, else posted to the context's main looper. */
    @JvmStatic
    fun run(context: Context, block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(context.mainLooper).post(block)
    }
}
