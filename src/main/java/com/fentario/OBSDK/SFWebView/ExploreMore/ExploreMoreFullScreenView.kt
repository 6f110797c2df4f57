/*
 * Full-screen, clickable container that builds one SFWebViewWidget from the given SFWidgetConfig
 * and adds it as a white, vertically scrollable child filling the view. The widget is created in a
 * coroutine on the main dispatcher, so it appears only after construction finishes. Organic clicks
 * reported back by the widget go to the optional onOrganicClick callback.
 */
package com.fentario.OBSDK.SFWebView.ExploreMore

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.fentario.OBSDK.SFWebView.SFWebViewClickListener
import com.fentario.OBSDK.SFWebView.SFWebViewWidget
import com.fentario.OBSDK.SFWebView.SFWidgetConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Present a full screen explore more widget
 */
@SuppressLint("ViewConstructor")
class ExploreMoreFullScreenView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    config: SFWidgetConfig,
    private val onOrganicClick: ((url: String) -> Unit)? = null
) : ConstraintLayout(context, attrs, defStyleAttr), SFWebViewClickListener {

    /**
     * Assigned only inside the launched coroutine, so reading it before that coroutine runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var widget: SFWebViewWidget

    init {
        isClickable = true
        isFocusable = true

        // Dispatchers.Main posts this block instead of running it inline, so init returns before
        // the widget exists.
        CoroutineScope(Dispatchers.Main).launch {
            widget = SFWebViewWidget(
                context,
                config.url,
                config.widgetId,
                config.widgetIndex,
                config.installationKey,
                this@ExploreMoreFullScreenView,
                config.darkMode
            )

            widget.webView.isVerticalScrollBarEnabled = true
            val widgetLayoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            widget.layoutParams = widgetLayoutParams
            widget.webView.setBackgroundColor(Color.WHITE)
            widget.isExploreMoreWidget = true
            // This view is both the listener passed to the widget's constructor and the scroll
            // listener registered here.
            widget.setOnScrollChangedListener(this@ExploreMoreFullScreenView)
            this@ExploreMoreFullScreenView.addView(widget)
        }
    }

    /**
     * Does nothing when no callback was supplied.
     */
    override fun onOrganicClick(url: String) {
        onOrganicClick?.invoke(url)
    }
}
