/*
 * Turns one ad-server JSON answer into typed asset components and counts the ad's impression.
 * fromJson reads each asset key and makes the asset null when the key is missing or empty. Text,
 * image and video assets share the ad's single click URL. registerContainerView pings the
 * impression URL through AdServer the first time it is called.
 */
package tv.melsadex.sdk

import android.content.Context
import android.view.View
import android.widget.ImageView
import org.json.JSONObject

/**
 * A native ad of the Melsadex ad server: its assets as components, each with an optional click-through URL.
 * [registerContainerView] counts the impression once.
 */
class NativeAd internal constructor(
    private val context: Context,
    val title: Text?,
    val body: Text?,
    val advertiser: Text?,
    val callToAction: Text?,
    val price: Text?,
    val starRating: Text?,
    val adChoices: Image?,
    val mainImage: Image?,
    val videoComponent: Video?,
    val icon: Image?,
    val mediaScale: ImageView.ScaleType,
    private val impressionUrl: String?,
) {
    /** One asset of the ad; [clickUrl] is where a tap on its view leads. */
    sealed class Component(val clickUrl: String?)

    class Text(val text: String, clickUrl: String?) : Component(clickUrl)

    class Image(val url: String, clickUrl: String?) : Component(clickUrl)

    class Video(val url: String, clickUrl: String?) : Component(clickUrl)

    /**
     * Set by the first registerContainerView call, so later calls send nothing, with this view or
     * another; an ad without an impression URL is still marked.
     */
    private var impressed = false

    fun registerContainerView(view: View) {
        if (impressed) return
        impressed = true
        impressionUrl?.let { AdServer.ping(it) }
    }

    internal fun appContext(): Context = context.applicationContext

    companion object {
        internal fun fromJson(context: Context, json: JSONObject): NativeAd {
            val clickUrl = json.optString("clickUrl").ifEmpty { null }
            fun text(key: String) = json.optString(key).ifEmpty { null }?.let { Text(it, clickUrl) }
            // Images take the shared click URL unless a caller passes another. The ad-choices icon
            // gets its own from "adChoicesUrl", so when that key is empty its click URL is null
            // even if "clickUrl" is set.
            fun image(key: String, click: String? = clickUrl) = json.optString(key).ifEmpty { null }?.let { Image(it, click) }
            // For mediaScale, only the exact value "fit" gives FIT_CENTER; a missing key or any
            // other value, such as "FIT", gives CENTER_CROP.
            return NativeAd(
                context,
                title = text("title"),
                body = text("body"),
                advertiser = text("advertiser"),
                callToAction = text("callToAction"),
                price = text("price"),
                starRating = text("starRating"),
                adChoices = image("adChoicesIcon", json.optString("adChoicesUrl").ifEmpty { null }),
                mainImage = image("mainImage"),
                videoComponent = json.optString("video").ifEmpty { null }?.let { Video(it, clickUrl) },
                icon = image("icon"),
                mediaScale = if (json.optString("mediaScale") == "fit") ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP,
                impressionUrl = json.optString("impressionUrl").ifEmpty { null },
            )
        }
    }
}
