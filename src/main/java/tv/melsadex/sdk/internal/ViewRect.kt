package tv.melsadex.sdk.internal

/** The visible vertical span of a widget, in its own pixels. */
data class ViewRect(val from: Int, val to: Int)
