/*
 * Keeps the advertising info from the last load. A failed load clears it; after that the user
 * counts as opted out and there is no ID.
 */
package tv.melsadex.sdk.utils.adServices

import android.content.Context
import tv.melsadex.sdk.internal.GoogleAdvertisingID

/**
 * Holds the advertising info last loaded through [GoogleAdvertisingID].
 */
object AdServicesManager {
    @Volatile
    private var info: GoogleAdvertisingID.Info? = null

    fun loadAdvertisingInfo(context: Context) {
        info = GoogleAdvertisingID.cachedInfo() ?: GoogleAdvertisingID.fetchInfo(context.applicationContext)
    }

    fun hasUserOptedOut(): Boolean = info?.isLimitAdTrackingEnabled ?: true

    fun getAdvertisingId(): String? = info?.id
}
