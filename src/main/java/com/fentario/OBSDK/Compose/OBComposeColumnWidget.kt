package com.fentario.OBSDK.Compose

import android.annotation.SuppressLint
import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.ui.unit.IntSize
import com.fentario.OBSDK.SFWebView.SFWebViewClickListener
import com.fentario.OBSDK.SFWebView.SFWebViewWidget
import com.fentario.OBSDK.SFWebView.SFWebViewWidgetVisibility
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@SuppressLint("ViewConstructor")
class OBComposeColumnWidget(
    context: Context?,
    url: String?,
    widgetID: String?,
    widgetIndex: Int = 0,
    installationKey: String?,
    sfWebViewClickListener: SFWebViewClickListener? = null,
    darkMode: Boolean = false,
    val scrollState: ScrollState,
) : SFWebViewWidget(context, url, widgetID, widgetIndex, installationKey, sfWebViewClickListener, darkMode) {

    /**
     * Visibility is only reported once the scroll value is within the item's height of the end.
     * For example, with maxValue 2000 and height 500, updates start at 1500.
     */
    fun onScroll(itemSize: IntSize, itemOffset: Float) {
        val offsetY: Int = scrollState.value

        // If it didn't reach end of page, no need to update visibility yet
        if (offsetY < scrollState.maxValue - itemSize.height) {
            return
        }

        // Use item offset to calculate top offset
        // Top offset cannot be smaller than 0
        val top = if (offsetY <= itemOffset) 0 else offsetY - itemOffset.toInt()

        // Use scrollState.viewportSize to get the max scroll delta
        val bottom = offsetY - itemOffset.toInt() + scrollState.viewportSize

        // Example: scroll 1800, itemOffset 1500 and viewport 800 give top 300 and bottom 1100.
        updateVisibility(SFWebViewWidgetVisibility(top, bottom))
    }

    override fun scrollBy(y: Int) {
        // ScrollState.scrollBy suspends, so each call starts a new coroutine on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            scrollState.scrollBy(y.toFloat())
        }
    }
}
