/*
 * A null settings object or a missing "isActive" key leaves the widget inactive (false).
 */
package tv.melsadex.sdk.internal

import java.io.Serializable
import org.json.JSONObject

/** The settings part of a recommendations response; "isActive" switches the widget's flag on (see FlagCache). */
class SettingsInfo(json: JSONObject?) : Serializable {
    private val active: Boolean = json?.optBoolean("isActive", false) ?: false

    fun isActive(): Boolean = active
}
