/*
 * Sends one blocking request per click on the calling thread and reports only by status code;
 * nothing is returned on success.
 */
package tv.melsadex.sdk.internal

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Requests the click URL without following redirects (the redirect is the organic target, which the app opens
 * itself); an HTTP error or a failed request goes to onError.
 */
internal object DefaultClickReporter : ClickReporter {
    override fun reportClick(url: String, onError: (String) -> Unit) {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            // Reading the status sends the request. With redirects off, a 302 counts as success,
            // while a 404 or 500 goes to onError.
            val code = connection.responseCode
            connection.disconnect()
            if (code >= 400) onError("click report failed: HTTP $code for $url")
        } catch (e: IOException) {
            onError("click report failed: ${e.message} for $url")
        }
    }
}
