/*
 * Turns a Melsadex NativeAd into the fields of AdMob's UnifiedNativeAdMapper and reports the
 * result through NativeAdMapperListener. Construction runs mapNativeAd, which fills the text
 * assets, a MediaView and an AdChoices ImageView. It then reports success either at once or after
 * loading the icon bitmap on an IO coroutine. After AdMob lays the ad out, trackViews binds the
 * clickable asset views, the container and the AdChoices view to the Melsadex ad, so the SDK sees
 * the clicks and impressions.
 */
package tv.melsadex.adapter.admob.nativead

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView

import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.google.android.gms.ads.nativead.NativeAdOptions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import tv.melsadex.coil.request.ErrorResult
import tv.melsadex.coil.request.ImageRequest
import tv.melsadex.coil.request.SuccessResult
import tv.melsadex.sdk.NativeAd
import tv.melsadex.sdk.android.R
import tv.melsadex.sdk.renderer.MediaView
import tv.melsadex.sdk.renderer.bind
import tv.melsadex.sdk.utils.CoilLoader
import tv.melsadex.sdk.utils.SafeDispatcherContexts
import tv.melsadex.sdk.utils.ViewUtils
import tv.melsadex.sdk.utils.logger.MelsadexLog
import tv.melsadex.sdk.utils.sumologger.SumoLogger

/**
 * Maps a Melsadex native ad onto AdMob's unified mapper. Mapping starts in init, so building the
 * object is enough to get exactly one onMappingSuccess or onMappingFailed call. That call may come
 * before the constructor returns, or later on the main thread.
 */
class MelsadexNativeAdMapper(
    private val context: Context,
    val nativeAd: NativeAd,
    private val options: NativeAdOptions,
    private val mapperListener: NativeAdMapperListener
) : UnifiedNativeAdMapper() {

    init {
        // The Melsadex SDK tracks clicks and impressions itself through bind and
        // registerContainerView, so AdMob is told not to record them.
        overrideClickHandling = true
        overrideImpressionRecording = true

        mapNativeAd()
    }

    private fun mapNativeAd() {
        when {
            // A title plus a main image or a video is the minimum for a mapped ad; anything less
            // falls to the else branch and fails with "no headline found". For example, a title
            // with only a video passes, while an image with no title fails.
            nativeAd.title != null && (nativeAd.mainImage != null || nativeAd.videoComponent != null) -> {
                headline = nativeAd.title!!.text

                val mediaView = MediaView(context)
                mediaView.mediaScale = nativeAd.mediaScale
                // When both an image and a video exist, the image wins because it is checked
                // first.
                when {
                    nativeAd.mainImage != null -> mediaView.bind(nativeAd.mainImage)
                    nativeAd.videoComponent != null -> mediaView.bind(nativeAd.videoComponent)
                }
                // AdMob shows this MediaView in place of its own media content.
                setMediaView(mediaView)

                // Assets the ad lacks leave the matching AdMob field unset rather than set to an
                // empty string.
                nativeAd.body?.let { body = it.text }
                nativeAd.advertiser?.let { advertiser = it.text }
                nativeAd.callToAction?.let { callToAction = it.text }
                nativeAd.price?.let { price = it.text }
                nativeAd.starRating?.let {
                    try {
                        // The rating arrives as text, so "4.5" becomes 4.5. A value like "five"
                        // throws, is only logged, and leaves starRating unset without failing the
                        // mapping.
                        starRating = it.text.toDouble()
                    } catch (e: Exception) {
                        MelsadexLog.e(TAG, "Fail to parse stars rating number: ${e.message}")
                    }
                }

                nativeAd.adChoices?.let {
                    // The view is built and bound here, then bound again in trackViews once AdMob
                    // has placed it.
                    adChoicesContent = createAdChoicesView(context)
                }

                if (nativeAd.icon == null) {
                    mapperListener.onMappingSuccess(this)
                } else {
                    // With URL-only image assets requested, the icon carries just its URI with a
                    // null drawable, so no download happens and success is reported synchronously.
                    if (options.shouldReturnUrlsForImageAssets()) {
                        icon = MelsadexNativeMappedImage(null, Uri.parse(nativeAd.icon?.url), 1.0)
                        mapperListener.onMappingSuccess(this)
                    } else {
                        // The download runs off the main thread in its own coroutine, and the
                        // mapper reports success only after it finishes.
                        CoroutineScope(SafeDispatcherContexts.IO).launch {
                            val loader = CoilLoader.imageLoader(context)
                            val request = ImageRequest.Builder(context)
                                .data(nativeAd.icon?.url)
                                .build()
                            when (val result = loader.execute(request)) {
                                is SuccessResult -> {
                                    val drawable = result.drawable
                                    val bitmap = (drawable as? BitmapDrawable)?.bitmap
                                    icon = MelsadexNativeMappedImage(
                                        BitmapDrawable(context.resources, bitmap),
                                        Uri.parse(nativeAd.icon?.url),
                                        1.0
                                    )
                                }
                                is ErrorResult -> {
                                    // A failed download is logged and sent to SumoLogger, but icon
                                    // stays unset and mapping still ends in success below.
                                    MelsadexLog.e(TAG, "Failed to get icon ${nativeAd.icon?.url} : ${result.throwable.message}")
                                    SumoLogger.getLatestInstance()?.sendError(
                                        "MelsadexNativeAdMapper.mapNativeAd",
                                        "Admob failed to get icon ${nativeAd.icon?.url}",
                                        result.throwable
                                    )
                                }
                            }
                            // Both result branches reach this line, so success is always delivered
                            // on the main thread, with or without an icon.
                            withContext(SafeDispatcherContexts.Main) {
                                mapperListener.onMappingSuccess(this@MelsadexNativeAdMapper)
                            }
                        }
                    }
                }
            }
            else -> mapperListener.onMappingFailed("no headline found")
        }
    }

    override fun trackViews(
        containerView: View,
        clickableAssetViews: MutableMap<String, View>,
        nonClickableAssetViews: MutableMap<String, View>
    ) {
        // The base mapper gets the views first. Melsadex click binding is added on top of that.
        super.trackViews(containerView, clickableAssetViews, nonClickableAssetViews)
        // Keys are AdMob native asset ids
        clickableAssetViews.forEach {
            // Unlisted keys are ignored and their views get no Melsadex click binding.
            when (it.key) {
                "3001" -> it.value.bind(nativeAd.title)
                "3002" -> it.value.bind(nativeAd.callToAction)
                "3003" -> it.value.bind(nativeAd.icon)
                "3004" -> it.value.bind(nativeAd.body)
                "3005" -> it.value.bind(nativeAd.advertiser)
                "3007" -> it.value.bind(nativeAd.price)
                "3008" -> it.value.bind(nativeAd.mainImage)
                "3009" -> it.value.bind(nativeAd.starRating)
                "3011" -> it.value.bind(nativeAd.adChoices)
            }
        }
        // After the asset views, the whole container is registered with the SDK, which records the
        // impression itself.
        nativeAd.registerContainerView(containerView)

        getAdChoicesContent()?.let { adChoices ->
            adChoices.bind(nativeAd.adChoices)
        }

        // A second AdChoices bind runs once, on the first global layout after tracking starts. The
        // listener removes itself before binding, so later layouts do not bind again.
        val registerChoicesListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                containerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                getAdChoicesContent()?.bind(nativeAd.adChoices)
            }
        }
        containerView.viewTreeObserver.addOnGlobalLayoutListener(registerChoicesListener)
    }

    private fun createAdChoicesView(context: Context): View = ImageView(context).apply {
        // The 8 dp padding is converted to pixels for this device's density before it is applied
        // on all four sides.
        val padding = ViewUtils.dpToPx(context, 8)
        setPadding(padding, padding, padding, padding)
        setImageResource(R.drawable.melsadex_ic_adchoices)
        id = R.id.melsadex_ad_choice_icon

        bind(nativeAd.adChoices)
    }

    /**
     * MelsadexNativeAdapter implements this and gets exactly one of the two calls for each mapper
     * it builds.
     */
    interface NativeAdMapperListener {
        fun onMappingSuccess(adMapper: MelsadexNativeAdMapper)
        fun onMappingFailed(message: String?)
    }

    companion object {
        private const val TAG = "MelsadexNativeAdMapper"
    }

}
