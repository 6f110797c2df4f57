/*
 * A single-method contract; DefaultClickReporter is the implementation shown, and it blocks on the
 * network.
 */
package tv.melsadex.sdk.internal

/**
 * Reports an organic click by requesting its tracking URL; failures go to onError. Runs on the calling thread.
 */
fun interface ClickReporter {
    fun reportClick(url: String, onError: (String) -> Unit)
}
