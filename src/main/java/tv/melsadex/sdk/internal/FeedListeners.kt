/*
 * Three callback contracts that a feed placement implements for FeedWidgetImpl. Height and bottom
 * padding are in dp, and height changes and page events reach them on the main thread.
 */
package tv.melsadex.sdk.internal

import com.fentario.OBSDK.SFWebView.SFWebViewHeightDelegate
import org.json.JSONObject

/** Gets the feed widget's content height (dp) whenever the page reports it. */
interface FeedHeightListener {
    fun didChangeHeight(newHeight: Int)
}

/** Gives the bottom padding a feed widget keeps below its content, and hears its height changes by widget id. */
interface FeedBottomPaddingProvider : SFWebViewHeightDelegate

/** Gets the feed widget's clicks and the events its page posts. */
interface FeedWidgetEventListener {
    fun onOrganicClick(url: String)
    fun onRecClick(url: String)
    fun onWidgetEvent(eventName: String, additionalData: JSONObject?)
}
