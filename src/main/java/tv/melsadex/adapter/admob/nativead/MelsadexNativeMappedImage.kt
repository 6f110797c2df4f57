/*
 * Returns the three values given at construction unchanged, which is all that AdMob's
 * NativeAd.Image asks of a mapped image; nothing is fetched here.
 */
package tv.melsadex.adapter.admob.nativead

import android.graphics.drawable.Drawable
import android.net.Uri
import com.google.android.gms.ads.formats.NativeAd

/**
 * A Melsadex image asset in AdMob's form: the downloaded drawable (null when only the URL was asked for), its URL and
 * scale.
 */
class MelsadexNativeMappedImage(
    private val drawable: Drawable?,
    private val uri: Uri,
    private val scale: Double,
) : NativeAd.Image() {
    override fun getDrawable(): Drawable? = drawable

    override fun getUri(): Uri = uri

    override fun getScale(): Double = scale
}
