/*
 * Unknown numbers fall back to the caller's default: fromIntOrDefault(3, V2) gives V2.
 */
package tv.melsadex.sdk.utils.userConsent

/**
 * TCF consent framework version, as stored under IABTCF_PolicyVersion.
 */
enum class TCFVersion(val value: Int) {
    V1(1),
    V2(2);

    companion object {
        @JvmStatic
        fun fromIntOrDefault(value: Int, default: TCFVersion): TCFVersion =
            values().firstOrNull { it.value == value } ?: default
    }
}
