/*
 * Makes two launch attempts in turn, each catching any exception, so a failed open is logged and
 * never thrown to the caller.
 */
package tv.melsadex.sdk.internal

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import tv.melsadex.sdk.utils.logger.MelsadexLog

/**
 * Opens a clicked URL in a Custom Tab, or in any browser when no Custom Tab can open it.
 */
internal object DefaultBrowserLauncher : BrowserLauncher {
    override fun initialize(context: Context, url: String) {
        val uri = Uri.parse(url)
        try {
            val tab = CustomTabsIntent.Builder().build()
            // NEW_TASK lets the launch work from a context that is not an Activity, such as the
            // application context.
            tab.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            tab.launchUrl(context, uri)
        } catch (e: Exception) {
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e2: Exception) {
                MelsadexLog.e("DefaultBrowserLauncher", "Cannot open $url", e2)
            }
        }
    }
}
