/*
 * Gives the SDK blocking ad requests and background tracking pings. requestAd runs a GET on the
 * calling thread and maps the status, body and exceptions to a Result. ping hands a GET to the
 * shared cached thread pool and ignores the answer. Both open a new connection per call with
 * 10-second connect and read timeouts. InReadPlacement runs requestAd on the same executor.
 */
package tv.melsadex.sdk

import android.net.Uri
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject
import tv.melsadex.sdk.loader.AdLoaderError
import tv.melsadex.sdk.utils.logger.MelsadexLog

/**
 * HTTP access to the Melsadex ad server at [MelsadexSDK.adServerUrl]: ad requests answer a JSON ad (200) or no fill
 * (204); tracking pixels are fired and forgotten.
 */
internal object AdServer {
    private const val TAG = "MelsadexAdServer"
    private const val TIMEOUT_MS = 10_000

    val executor: ExecutorService = Executors.newCachedThreadPool()

    /** The outcome of one ad request: an ad, or a failure reason of [AdLoaderError] or "badResponse". */
    sealed interface Result {
        data class Ad(val json: JSONObject) : Result
        data class Failure(val reason: String) : Result
    }

    /** Requests [path] with [params]; runs on the calling thread. */
    fun requestAd(path: String, params: Map<String, String?>): Result {
        val builder = Uri.parse(MelsadexSDK.adServerUrl).buildUpon().appendEncodedPath(path)
        // Null values are left out, e.g. {pid=7, pkg=null} adds only "?pid=7". The path is
        // appended as already encoded.
        params.forEach { (k, v) -> if (v != null) builder.appendQueryParameter(k, v) }
        val url = builder.build().toString()
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
            }
            // A 204 means no fill. Any other non-200 answer is a failure: 5xx counts as a server
            // error, and anything else, such as 404, as a network error.
            when (val code = connection.responseCode) {
                HttpURLConnection.HTTP_OK ->
                    Result.Ad(JSONObject(connection.inputStream.bufferedReader().use { it.readText() }))
                HttpURLConnection.HTTP_NO_CONTENT -> Result.Failure(AdLoaderError.NOT_FILLED)
                else -> {
                    MelsadexLog.w(TAG, "Ad request $url answered $code")
                    Result.Failure(if (code >= 500) AdLoaderError.SERVER_ERROR else AdLoaderError.NETWORK_ERROR)
                }
            }
        } catch (e: SocketTimeoutException) {
            Result.Failure(AdLoaderError.TIMEOUT)
        } catch (e: IOException) {
            MelsadexLog.w(TAG, "Ad request $url failed: ${e.message}")
            Result.Failure(AdLoaderError.NETWORK_ERROR)
        } catch (e: JSONException) {
            Result.Failure("badResponse")
        } finally {
            connection?.disconnect()
        }
    }

    /** Fires a tracking GET of [url] in the background; failures are only logged. */
    fun ping(url: String) {
        executor.execute {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                // Reading the status code is what sends the request and waits for the answer; the
                // body is never read.
                connection.responseCode
                connection.disconnect()
            } catch (e: IOException) {
                MelsadexLog.w(TAG, "Tracking $url failed: ${e.message}")
            }
        }
    }
}
