/*
 * A single-method callback: the widget passes the organic URL, and the host opens it itself.
 */
package com.fentario.OBSDK.SFWebView

/** Hears the organic (publisher's own content) clicks of a widget; paid clicks open in the browser. */
interface SFWebViewClickListener {
    fun onOrganicClick(url: String)
}
