/*
 * Reads the advertising ID and the limit-ad-tracking flag by reflection, so the SDK builds and
 * runs without the Play services library. Each successful read is kept for cachedInfo, which never
 * fetches on its own.
 */
package tv.melsadex.sdk.internal

import android.content.Context
import tv.melsadex.sdk.utils.logger.MelsadexLog

/**
 * The Google advertising ID, read through Google Play services' AdvertisingIdClient when the app ships it. Without
 * Play services there is no ID (null). Must not run on the main thread.
 */
object GoogleAdvertisingID {
    data class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)

    /**
     * Written only on a successful read; a failed or null read leaves the last value in place.
     */
    @Volatile
    private var cached: Info? = null

    @JvmStatic
    fun cachedInfo(): Info? = cached

    @JvmStatic
    fun fetchInfo(context: Context): Info? = try {
        // An exception thrown inside the reflected calls arrives wrapped by Method.invoke and is
        // logged below; only a missing class stays silent.
        val client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
        val info = client.getMethod("getAdvertisingIdInfo", Context::class.java).invoke(null, context)
        if (info == null) null else Info(
            info.javaClass.getMethod("getId").invoke(info) as String?,
            info.javaClass.getMethod("isLimitAdTrackingEnabled").invoke(info) as Boolean,
        ).also { cached = it }
    } catch (e: ClassNotFoundException) {
        null
    } catch (e: Exception) {
        MelsadexLog.w("GoogleAdvertisingID", "No advertising ID: ${e.message}")
        null
    }
}
