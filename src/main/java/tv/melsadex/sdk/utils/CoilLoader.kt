/*
 * Creates the loader lazily with double-checked locking. Using the application context keeps the
 * loader from holding an Activity.
 */
package tv.melsadex.sdk.utils

import android.content.Context
import tv.melsadex.coil.ImageLoader

/**
 * One image loader for the process, built on the application context.
 */
object CoilLoader {
    @Volatile
    private var loader: ImageLoader? = null

    fun imageLoader(context: Context): ImageLoader =
        loader ?: synchronized(this) {
            loader ?: ImageLoader(context.applicationContext).also { loader = it }
        }
}
