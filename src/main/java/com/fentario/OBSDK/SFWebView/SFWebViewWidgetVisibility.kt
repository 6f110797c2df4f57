package com.fentario.OBSDK.SFWebView

/** The visible vertical span of a widget, in its own pixels, as the host's scrolling computes it. */
data class SFWebViewWidgetVisibility(val top: Int, val bottom: Int)
