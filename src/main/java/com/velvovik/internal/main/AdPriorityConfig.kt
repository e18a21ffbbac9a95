package com.velvovik.internal.main

import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.sdk.AdFormat
import org.json.JSONObject

/**
 * The remote configuration of one CAS id. Its JSON:
 * - "units": the ad units, each as MediationUnitInfo reads it ("id", "net", "label",
 *   "settings", "lvl");
 * - "prices": per format label ("Banner", "Interstitial", ...), the price of each unit by its
 *   index in "units" (0 or less leaves the unit out of that format);
 * - "flags": per format label, bits 1 no levels, 2 waterfall runs beside bidding,
 *   8 bidding may end the waterfall;
 * - "endless", "primaryId", "secondaryId";
 * - "adapters": the settings of each network ("id" and its keys), for
 *   MediationSdkFactory.configureAdapters;
 * - "settings": the remote parameters.
 */
internal class AdPriorityConfig(json: JSONObject) {

    @JvmField
    val units: List<MediationUnitInfo>

    /** Prices by format value, then unit index; written back when a bid reveals a price. */
    @JvmField
    val formatPrices: Array<FloatArray?>

    @JvmField
    val formatFlags: IntArray

    @JvmField
    val endless: Int = json.optInt("endless", 0)

    /**
     * An empty or missing value becomes null, as with secondaryId and country.
     */
    @JvmField
    val primaryId: String? = json.optString("primaryId").ifEmpty { null }

    @JvmField
    val secondaryId: String? = json.optString("secondaryId").ifEmpty { null }

    @JvmField
    val remoteConfig: JSONObject? = json.optJSONObject("settings")

    @JvmField
    val countryCode: String? = json.optString("country").ifEmpty { null }

    init {
        val array = json.optJSONArray("units")
        // A null entry in "units" becomes a unit read from an empty object, so unit indexes in
        // "prices" stay in line with "units".
        units = if (array == null) emptyList() else List(array.length()) {
            MediationUnitInfo(array.optJSONObject(it) ?: JSONObject())
        }
        val formats = AdFormat.values()
        val prices = json.optJSONObject("prices")
        // Indexed by position in AdFormat.values(). A format with no "prices" entry gets null, and
        // a non-numeric price reads as 0, which leaves that unit out.
        formatPrices = Array(formats.size) { i ->
            prices?.optJSONArray(formats[i].label)?.let { list ->
                FloatArray(list.length()) { list.optDouble(it, 0.0).toFloat() }
            }
        }
        val flags = json.optJSONObject("flags")
        // A missing "flags" object or label gives 0 for that format.
        formatFlags = IntArray(formats.size) { flags?.optInt(formats[it].label, 0) ?: 0 }
    }

    fun getParameter(key: String): Any? = remoteConfig?.opt(key)

    fun getIntParameter(key: String, def: Int): Int = remoteConfig?.optInt(key, def) ?: def

    fun isEnabled(key: String): Boolean {
        val value = getParameter(key)
        // Only true or a number whose integer part is 1 enables, so 1.5 counts and the string "1"
        // does not.
        return value == true || (value as? Number)?.toInt() == 1
    }
}
