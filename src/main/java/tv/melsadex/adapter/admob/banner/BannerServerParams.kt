/*
 * Classifies the raw AdMob server parameter string as an anchored JSON config, a numeric classic
 * placement id, or an invalid result carrying a reason and code.
 */
package tv.melsadex.adapter.admob.banner

import android.net.Uri
import org.json.JSONException
import org.json.JSONObject
import tv.melsadex.sdk.combinedsdk.adplacement.config.MelsadexAdPlacementBannerConfig

internal sealed interface BannerServerParams {
    data class Classic(val pid: Int) : BannerServerParams
    data class Anchored(val config: MelsadexAdPlacementBannerConfig) : BannerServerParams
    data class Invalid(val reason: String, val errorCode: Int) : BannerServerParams

    companion object {
        fun parse(raw: String?): BannerServerParams {
            if (raw.isNullOrEmpty()) {
                return Invalid(
                    reason = "Server parameters are missing or empty",
                    errorCode = 1
                )
            }
            // JSON is tried before the integer form. "4821" fails JSONObject parsing, yields no
            // config and becomes Classic(4821). JSON that lacks a required key falls through,
            // fails toIntOrNull and ends as Invalid.
            parseConfig(raw)?.let { return Anchored(it) }
            raw.toIntOrNull()?.let { return Classic(it) }
            return Invalid(
                reason = "PID is null. aborted.",
                errorCode = 1
            )
        }

        private fun parseConfig(raw: String): MelsadexAdPlacementBannerConfig? {
            val json = try {
                JSONObject(raw)
            } catch (_: JSONException) {
                return null
            }

            // A JSONException from any getter inside the builder discards the whole config rather
            // than returning a partial one.
            return try {
                if (
                    json.has("articleUrl") &&
                    json.has("widgetId") &&
                    json.has("installationKey")
                ) {
                    // widgetIndex defaults to 0, and the optional fields become null when absent
                    // or blank. floorPrice is read from the pbf key.
                    MelsadexAdPlacementBannerConfig(
                        articleUrl = Uri.parse(json.getString("articleUrl")),
                        widgetId = json.getString("widgetId"),
                        installationKey = json.getString("installationKey"),
                        widgetIndex = json.optInt("widgetIndex", 0),
                        userId = json.optNonBlankString("userId"),
                        extId = json.optNonBlankString("extId"),
                        extSecondaryId = json.optNonBlankString("extSecondaryId"),
                        obPubImp = json.optNonBlankString("obPubImp"),
                        floorPrice = json.optInteger("pbf")
                    ).withIntegrationType("admob")
                } else {
                    null
                }
            } catch (_: JSONException) {
                null
            }
        }

        private fun JSONObject.optInteger(key: String): Int? {
            if (isNull(key) || !has(key)) {
                return null
            }

            // A value that getInt cannot convert yields null instead of an exception.
            return runCatching {
                getInt(key)
            }.getOrNull()
        }

        private fun JSONObject.optNonBlankString(key: String): String? {
            if (isNull(key)) {
                return null
            }

            val value = optString(key)
            // optString gives an empty string for a missing key, and the literal text null is
            // treated like a JSON null.
            return value.takeIf { it.isNotBlank() && it != "null" }
        }
    }
}
