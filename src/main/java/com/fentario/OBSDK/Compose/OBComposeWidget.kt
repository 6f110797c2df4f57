package com.fentario.OBSDK.Compose

import android.annotation.SuppressLint
import android.content.Context
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListState
import com.fentario.OBSDK.SFWebView.SFWebViewClickListener
import com.fentario.OBSDK.SFWebView.SFWebViewWidget
import com.fentario.OBSDK.SFWebView.SFWebViewWidgetVisibility
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@SuppressLint("ViewConstructor")
class OBComposeWidget(
    context: Context?,
    url: String?,
    widgetID: String?,
    widgetIndex: Int = 0,
    installationKey: String?,
    sfWebViewClickListener: SFWebViewClickListener? = null,
    darkMode: Boolean = false,
    private val listState: LazyListState,
    private val itemIndex: Int
) : SFWebViewWidget(context, url, widgetID, widgetIndex, installationKey, sfWebViewClickListener, darkMode) {

    /**
     * Offsets come from the lazy list layout and are measured from the viewport start. If the
     * widget item is not laid out, nothing is reported.
     */
    fun onScroll() {
        val offsetY = listState.layoutInfo.viewportEndOffset

        var itemInfo: LazyListItemInfo? = null
        var bottomNextItem: LazyListItemInfo? = null

        // Get the OB widget itemInfo and the item right after it
        listState.layoutInfo.visibleItemsInfo.forEach {
            if (it.index == itemIndex) {
                itemInfo = it
            }
            if (it.index == itemIndex + 1) {
                bottomNextItem = it
            }
        }

        val itemOffset = itemInfo?.offset ?: return
        // A missing next item counts as offset 0, which takes the end-of-viewport branch.
        val nextItemOffset = bottomNextItem?.offset ?: 0

        var top = 0
        var bottom: Int = height
        val visibleHeight = offsetY - itemOffset

        // Widget reaches the end of the viewport and no next item is offset below it
        if (visibleHeight > 0 && nextItemOffset == 0) {
            if (itemOffset >= 0) {
                // Widget top is on screen, top stays 0
                bottom = visibleHeight
            } else {
                // Widget top scrolled out of screen, use abs of itemOffset as top
                top = -itemOffset
                // Example: offset -300 and viewport end 1000 give top 300 and bottom 1300.
                bottom = top + offsetY
            }
        } else {
            // Next item is visible below the widget, use its offset to calculate top
            top = height - nextItemOffset
        }

        updateVisibility(SFWebViewWidgetVisibility(top, bottom))
    }

    /**
     * LazyListState.scrollBy suspends, so each call starts a new coroutine on the main thread.
     */
    override fun scrollBy(y: Int) {
        CoroutineScope(Dispatchers.Main).launch {
            listState.scrollBy(y.toFloat())
        }
    }
}
