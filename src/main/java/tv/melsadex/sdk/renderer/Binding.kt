/*
 * Wires a native ad component onto an existing view. It adds a click listener that opens the
 * component's URL, and for a MediaView it loads an image off the main thread and sets it
 * afterwards.
 */
package tv.melsadex.sdk.renderer

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.melsadex.coil.request.ImageRequest
import tv.melsadex.coil.request.SuccessResult
import tv.melsadex.sdk.NativeAd
import tv.melsadex.sdk.utils.CoilLoader
import tv.melsadex.sdk.utils.SafeDispatcherContexts
import tv.melsadex.sdk.utils.logger.MelsadexLog

/**
 * Binds a native ad component to this view: a tap opens the component's click-through URL. A [MediaView] also loads
 * the component's image. A null component leaves the view as it is.
 */
fun View.bind(component: NativeAd.Component?) {
    component ?: return
    val clickUrl = component.clickUrl
    // Without a click URL, the view's current listener is left untouched.
    if (clickUrl != null) {
        setOnClickListener { view ->
            try {
                // NEW_TASK lets the view's context start an activity even when that context is not
                // an Activity.
                view.context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (e: Exception) {
                // A missing browser or a bad URL is logged, not thrown, so a tap never crashes the
                // app.
                MelsadexLog.e("MelsadexBinding", "Cannot open $clickUrl", e)
            }
        }
    }
    if (this is MediaView && component is NativeAd.Image) {
        val mediaView = this
        // The image is fetched on IO and set on Main, since views may only be touched on the main
        // thread. A load that does not succeed leaves the image unchanged.
        CoroutineScope(SafeDispatcherContexts.IO).launch {
            val request = ImageRequest.Builder(context).data(component.url).build()
            val result = CoilLoader.imageLoader(context).execute(request)
            if (result is SuccessResult) {
                withContext(SafeDispatcherContexts.Main) {
                    mediaView.imageView.setImageDrawable(result.drawable as? BitmapDrawable ?: result.drawable)
                }
            }
        }
    }
}
