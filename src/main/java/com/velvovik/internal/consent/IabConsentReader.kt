/*
 * Mirrors consent values stored under IAB keys in SharedPreferences, updating them as this
 * listener is told of changes. Each change updates only the field for its key, and a cleared store
 * resets every field, so the fields hold the last values the listener has seen. The GPP section
 * list is parsed from its underscore-joined text into integers. getCmpName turns a numeric consent
 * platform id into a readable name.
 */
package com.velvovik.internal.consent

import android.content.SharedPreferences
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.debug

class IabConsentReader : SharedPreferences.OnSharedPreferenceChangeListener {

    var purposeConsents: String? = null
    var tcString: String? = null
    var uspString: String? = null

    /**
     * These integer fields default to 0. They return to 0 when the store is cleared or when the
     * key holds no value.
     */
    var policyVersion: Int = 0
    var cmpSdkVersion: Int = 0
    var cmpSdkId: Int = 0
    /**
     * Null means unknown: the key is absent, holds a negative value, or the store was cleared.
     */
    var gdprApplies: Boolean? = null
    var gppString: String? = null
    var gppSectionIds: IntArray? = null

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // A null key means the preferences were cleared, so every value is reset.
        if (key == null) {
            // If key is null that means clear data
            purposeConsents = null
            tcString = null
            uspString = null
            policyVersion = 0
            cmpSdkVersion = 0
            cmpSdkId = 0
            gdprApplies = null
            gppString = null
            gppSectionIds = null
            return
        }
        // Keys without the IAB prefix return early. IAB keys that are not listed below fall
        // through the when and are ignored too.
        if (key.startsWith("IAB").not()) {
            return
        }
        when (key) {

            "IABTCF_TCString" -> {
                tcString = sharedPreferences.getString(key, null)
                logDebug(key, tcString)
            }

            "IABTCF_gdprApplies" -> {
                // Read with a default of -1. A value of 1 gives true, 0 or any other non-negative
                // value gives false, and a missing or negative value gives null.
                gdprApplies = sharedPreferences.getInt(key, -1).let {
                    if (it >= 0) it == 1 else null // Undefined
                }
                logDebug(key, gdprApplies)
            }

            "IABTCF_PolicyVersion" -> {
                policyVersion = sharedPreferences.getInt(key, 0)
                logDebug(key, policyVersion)
            }

            "IABTCF_PurposeConsents" -> {
                purposeConsents = sharedPreferences.getString(key, null)
                logDebug(key, purposeConsents)
            }

            "IABTCF_CmpSdkVersion" -> {
                cmpSdkVersion = sharedPreferences.getInt(key, 0)
                logDebug(key, cmpSdkVersion)
            }

            "IABTCF_CmpSdkID" -> {
                cmpSdkId = sharedPreferences.getInt(key, 0)
                logDebug(key, cmpSdkId)
            }

            "IABUSPrivacy_String" -> {
                uspString = sharedPreferences.getString(key, null)
                logDebug(key, uspString)
            }

            "IABGPP_HDR_GppString" -> {
                gppString = sharedPreferences.getString(key, null)
                logDebug(key, gppString)
            }

            "IABGPP_GppSID" -> {
                readGppSections(sharedPreferences)
            }
        }
    }

    /**
     * Splits on underscores and drops parts that are not integers. For example, "2_7_x" gives [2,
     * 7], an empty string gives an empty array, and a missing key gives null.
     */
    fun readGppSections(preferences: SharedPreferences) {
        val sids = preferences.getString("IABGPP_GppSID", null)?.also {
            logDebug("IABGPP_GppSID", it)
        }

        gppSectionIds = sids?.split('_')?.mapNotNull {
            it.toIntOrNull()
        }?.toIntArray()
    }

    companion object {
        /**
         * Return CMP identity name from received ID.
         */
        fun getCmpName(id: Int): String {
            // Ids that are not listed yield a text that carries the raw id, rather than failing.
            return when (id) {
                2 -> "SFBX"
                3 -> "Liveramp"
                5 -> "Usercentrics"
                6 -> "Sourcepoint Dialogue"
                7 -> "Didomi"
                10 -> "Quantcast Choices"
                21 -> "Traffective"
                28 -> "Onetrust / Cookiepro"
                31 -> "Consentmanager"
                35 -> "BurdaForward GmbH"
                76 -> "Sibbo"
                90 -> "Commanders Act"
                123 -> "Iubenda"
                171 -> "Viber Media"
                300 -> "Google UMP"
                303 -> "Impala"
                306 -> "mobile.de"
                309 -> "Kleinanzeigen"
                318 -> "Seven.One Entertainment"
                348 -> "Outfit7"
                397 -> "Autoscout24"
                else -> "Unknown Id: $id"
            }
        }

        fun logDebug(key: String, value: Any?) {
            // The message is only built while debug is enabled. It is logged at level 2.
            if (SdkSettings.isDebugEnabled) {
                debug(SdkSettings.logTag, "(D) $key: $value", 2)
            }
        }
    }
}
