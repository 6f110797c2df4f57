package tv.melsadex.sdk.combinedsdk.privacy

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import tv.melsadex.sdk.utils.SafeDispatcherContexts
import tv.melsadex.sdk.utils.adServices.AdServicesManager
import tv.melsadex.sdk.utils.logger.MelsadexLog
import tv.melsadex.sdk.utils.userConsent.TCFVersion

object MelsadexPrivacy {

    private const val TAG = "MelsadexPrivacy"

    /**
     * Custom Privacy Values
     */

    internal var customGDPRApplies: Boolean? = null
    /**
     * In every getter a non-null custom value overrides the stored preference; null means not set.
     * These fields live on a singleton and apply process-wide.
     */
    internal var customGDPRConsentStringV1: String? = null
    internal var customGDPRConsentStringV2: String? = null
    internal var customUSPrivacyString: String? = null

    internal var customGPPString: String? = null
    internal var customGPPSections: String? = null

    private fun getSharedPreferences(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)


    /**
     * Clear all custom privacy values
     */
    fun clearAllCustomSettings() {
        // Only the overrides are reset, so the getters fall back to the stored preferences. The
        // preferences themselves stay unchanged.
        customGDPRApplies = null
        customGDPRConsentStringV1 = null
        customGDPRConsentStringV2 = null
        customUSPrivacyString = null
        customGPPString = null
        customGPPSections = null
    }

    /**
     * Get the integer ID of the Consent Management Platform. Return null if it wasn't found.
     */
    fun cmpSdkID(context: Context): Int? {
        with(getSharedPreferences(context)) {
            // contains() is checked first because getInt returns 0 both for a stored 0 and for a
            // missing key.
            return if (contains("IABTCF_CmpSdkID")) {
                getInt("IABTCF_CmpSdkID", 0)
            } else null
        }
    }

    /**
     * Indicates if in the current context the GDPR applies or not.
     */
    fun gdprApplies(context: Context): Boolean {
        customGDPRApplies?.let {
            return it
        }
        with(getSharedPreferences(context)) {
            // The stored int counts as applying only when it equals 1. Without that key, the
            // Boolean key is used, and false if it is absent too.
            return if (contains("IABTCF_gdprApplies")) {
                getInt("IABTCF_gdprApplies", 0) == 1
            } else {
                getBoolean("IABConsent_SubjectToGDPR", false)
            }
        }
    }

    /**
     * Get the IAB GDPR consent string.
     * If the custom value isn't provided, the IAB default key will be used to fetch the value.
     * This method will fetch in priority the Consent String Version V2 and will fall back to the V1
     * if the V2 hasn't found.
     */
    fun gdprConsentString(context: Context): String? {
        val gdprConsentStringV2 = this.gdprConsentStringV2(context)
        // Falls back only when V2 is null. A blank V2 string is returned as is, and a custom V1 is
        // used only when both the custom and the stored V2 are null.
        return gdprConsentStringV2 ?: this.gdprConsentStringV1(context)
    }

    /**
     * Get the IAB GDPR consent string V1.
     * If the custom value isn't provided, the IAB default key will be used to fetch the value.
     */
    fun gdprConsentStringV1(context: Context): String? {
        customGDPRConsentStringV1?.let {
            return it
        }
        with(getSharedPreferences(context)) {
            return getString("IABConsent_ConsentString", null)
        }
    }

    /**
     * Get the IAB GDPR consent string V2.
     * If the custom value isn't provided, the IAB default key will be used to fetch the value.
     */
    fun gdprConsentStringV2(context: Context): String? {
        customGDPRConsentStringV2?.let {
            return it
        }
        with(getSharedPreferences(context)) {
            return getString("IABTCF_TCString", null)
        }
    }

    /**
     * Indicates if a non-blank IAB GPP (Global Privacy Platform) string is available
     */
    fun gppApplies(context: Context): Boolean {
        // A blank string counts as not applying, unlike tcfVersion, which checks only for null.
        return !this.gppString(context).isNullOrBlank()
    }

    fun gppSections(context: Context): String? {
        customGPPSections?.let {
            return it
        }
        with(getSharedPreferences(context)) {
            return getString("IABGPP_GppSID", null)
        }
    }

    fun gppString(context: Context): String? {
        customGPPString?.let {
            return it
        }
        with(getSharedPreferences(context)) {
            return getString("IABGPP_HDR_GppString", null)
        }
    }

    /**
     * Retrieve the Melsadex vendor ID from the device and reading the bit for the Melsadex IAB purpose.
     * Return true if the bit is set to 1 or false if not or unable to get the information.
     */
    fun hasGDPRConsentForMelsadex(context: Context): Boolean {
        // A custom value from setGDPRApplies wins here, so setting false refuses consent even when
        // the stored preferences say GDPR applies.
        if (gdprApplies(context)) {
            // If neither consent string (custom or stored) has content, consent is refused without
            // reading the parsed vendor string.
            if (
                this.gdprConsentStringV2(context).isNullOrBlank() &&
                this.gdprConsentStringV1(context).isNullOrBlank()
            ) {
                return false
            }
            with(getSharedPreferences(context)) {
                getString("IABConsent_ParsedVendorConsents", null)?.let {
                    // Reads the character at index 131, so the stored string needs at least 132
                    // characters. Only '1' there counts as consent; a shorter string, any other
                    // character or a missing key all give false.
                    return (it.length > 131 && it[131] == '1')
                }
            }
        }
        return false
    }

    /**
     * Check the Boolean stored under "IABConsent_CMPPresent".
     * If the key was not found or false was returned, the CMP isn't presented.
     */
    fun isCMPPresent(context: Context): Boolean {
        with(getSharedPreferences(context)) {
            return getBoolean("IABConsent_CMPPresent", false)
        }
    }

    /**
     * Request the Android Advertising ID. The operation is an asynchronous task which is transparently
     * managed by the SDK.
     *
     * @param callback Receives the advertising ID, or null if the user opted out.
     * @param context [Context]
     */
    fun requestAdvertisingID(context: Context, callback: AdvertisingIDCallback) {
        // A new scope is created on every call and is never cancelled here. The callback runs
        // inside this coroutine, not on the caller's thread.
        CoroutineScope(SafeDispatcherContexts.IO).launch {
            val advertisingID = requestAdvertisingID(context)
            callback.onAdvertisingIDReceived(advertisingID)
        }
    }

    /**
     * Set the custom value for "Subject To GDPR"
     *
     * @param applies Indicates if GDPR applies or not. If the GDPR doesn't apply, the consent string
     * will be ignored
     */
    fun setGDPRApplies(applies: Boolean) {
        customGDPRApplies = applies
    }

    /**
     * Set the custom GDPR Consent String. Set this value to null to remove it.
     */
    fun setGDPRConsentString(consentString: String?) {
        // Writes the same field as setGDPRConsentStringV2, so the last of the two calls wins.
        customGDPRConsentStringV2 = consentString
    }

    /**
     * Set the custom GDPR Consent String V1. Set this value to null to remove it.
     */
    fun setGDPRConsentStringV1(consentString: String?) {
        customGDPRConsentStringV1 = consentString
    }

    /**
     * Set the custom GDPR Consent String V2. Set this value to null to remove it.
     */
    fun setGDPRConsentStringV2(consentString: String?) {
        customGDPRConsentStringV2 = consentString
    }

    /**
     * Set or remove the GPP string
     *
     * @param gppString The GPP String or null
     */
    fun setGPPString(gppString: String?) {
        customGPPString = gppString
    }

    /**
     * Set or remove the GPP sections
     *
     * @param sections The GPP sections or null
     */
    fun setGPPSections(sections: String?) {
        customGPPSections = sections
    }

    /**
     * Set or remove the USPrivacy string
     *
     * @param privacyString The USPrivacy string or null
     */
    fun setUSPrivacyString(privacyString: String?) {
        customUSPrivacyString = privacyString
    }

    /**
     * Get from the preferences value the TCF version
     * @return [TCFVersion] the version read from "IABTCF_PolicyVersion" (V2 by default) if
     * gdprConsentStringV2 is found, V1 if only gdprConsentStringV1 is found, null otherwise
     */
    fun tcfVersion(context: Context): TCFVersion? {
        return when {
            // Checks only for null, so an empty V2 string still counts as present. When
            // "IABTCF_PolicyVersion" is absent, 0 is passed, with V2 as the default.
            this.gdprConsentStringV2(context) != null -> {
                TCFVersion.fromIntOrDefault(
                    getSharedPreferences(context).getInt("IABTCF_PolicyVersion", 0),
                    TCFVersion.V2
                )
            }
            this.gdprConsentStringV1(context) != null -> TCFVersion.V1
            else -> null
        }
    }

    /**
     * Get the IAB US Privacy String.
     * If the custom value isn't provided, the IAB default key will be used to fetch the value.
     */
    fun usPrivacyString(context: Context): String? {
        customUSPrivacyString?.let {
            return it
        }
        with(getSharedPreferences(context)) {
            return getString("IABUSPrivacy_String", null)
        }
    }

    /**
     * Get the IAB US Privacy String and parse the result to deduct if the user opted out of the
     * sale of their info.
     *
     * @return California-specific USP framework:
     * The valid range of values at this field is Y and N:
     * - `N` - The California-specific USP framework doesn't apply, or the user didn't elect to
     * opt out of the disclosure or sale of their personal information. (at field 2)
     * - `Y` - The user (possibly as defined by the state) has opted out of the disclosure of their
     * information to third parties and/or the sale of their information. (at field 2)
     */
    fun usPrivacyStringHasOptedOutOfSale(context: Context): Boolean {
        return this.usPrivacyString(context)?.let {
            if (it.length < 3) {
                return false
            }
            // Index 2 is the third character. Only 'Y' means opted out; a null string, a shorter
            // string or any other character gives false.
            it[2] == 'Y'
        } ?: false
    }

    /**
     * loadAdvertisingInfo must run before the opt-out check and getAdvertisingId, which read what
     * it loaded. An opt-out yields null instead of an ID.
     */
    private suspend fun requestAdvertisingID(context: Context): String? =
        AdServicesManager.let { adServicesManager ->
            adServicesManager.loadAdvertisingInfo(context)

            // The advertising ID is not returned if the user opted out
            if (adServicesManager.hasUserOptedOut()) {
                MelsadexLog.w(TAG, "The user has opted out of the advertising ID")
                return@let null
            }

            return adServicesManager.getAdvertisingId()
        }
}
