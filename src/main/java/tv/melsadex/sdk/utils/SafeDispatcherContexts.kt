/*
 * Each context pairs a dispatcher with one logging exception handler. The handler catches failures
 * of coroutines started with launch, not results awaited from async.
 */
package tv.melsadex.sdk.utils

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import tv.melsadex.sdk.utils.logger.MelsadexLog

/**
 * Dispatchers whose coroutines log an uncaught exception instead of crashing the host app.
 */
object SafeDispatcherContexts {
    private val handler = CoroutineExceptionHandler { _, throwable ->
        MelsadexLog.e("SafeDispatcherContexts", "Uncaught exception in SDK coroutine", throwable)
    }

    val IO: CoroutineContext = Dispatchers.IO + handler
    val Main: CoroutineContext = Dispatchers.Main + handler
}
