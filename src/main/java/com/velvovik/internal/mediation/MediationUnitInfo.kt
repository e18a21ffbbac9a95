/*
 * Describes one mediation unit read from JSON: its network source, label, settings string and
 * level. A companion resolver maps the JSON id to a network. Some ids map to fixed networks, and
 * the rest are looked up or created in a shared list under a lock. key builds a format-specific
 * name, choosing among banner variants from the size, media-view and metric flags. Settings are
 * parsed from the JSON text into settingsMap on each readSettings call.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.JsonUtils
import com.velvovik.internal.StringUtils
import com.velvovik.internal.content.AdRequestBase
import com.velvovik.internal.main.MainAdFactory
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationSettings
import com.cleversolutions.ads.AdSize
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

internal class MediationUnitInfo(
    val source: MediationNetwork,
    override val label: String = "",
    override val settings: String = "",
    override val lvl: Int = 0
) : AdRequestBase(null), MediationInfo {

    /**
     * Missing fields fall back to an empty label and settings, level 0 and an id of -1.
     */
    constructor(json: JSONObject) : this(
        resolveSource(json),
        json.optString("label"),
        json.optString("settings"),
        json.optInt("lvl", 0)
    )

    override val unitLabel: String
        get() = label

    override val parameterKeys: Set<String>
        get() = super.parameterKeys.mapNotNullTo(HashSet()) { it as? String }

    override val net: String
        get() = source.name

    override val sourceId: Int
        get() = source.id

    /**
     * With an empty label the identifier is just the source name; with label "x" it becomes the
     * source name followed by "_x".
     */
    override val identifier: String
        get() = if (label.isEmpty()) source.name else "${source.name}_$label"

    override fun key(name: String, format: Int, size: AdSize?, isMediaView: Boolean, isMetric: Boolean): String? {
        return when (format) {
            // For example, a 320x50 banner gives "banner_" plus the name, and a size up to 49 high
            // gives null. A 90-high banner at least leaderboard-wide gives the "LEAD" suffix, but
            // only when isMetric is set.
            1 -> when {
                size == null -> null
                size.height > 249 -> when {
                    MainAdFactory.mrecAsBanner -> "mrec_$name"
                    isMediaView -> "banner_$name" + "MREC"
                    else -> "banner_$name"
                }
                isMetric && size.height > 89 && size.width >= AdSize.LEADERBOARD.width ->
                    "banner_$name" + "LEAD"
                size.height > 49 -> "banner_$name"
                else -> null
            }
            2 -> "inter_$name"
            4 -> "reward_$name"
            8 -> "native_$name"
            64 -> "appopen_$name"
            else -> when {
                (format and 8) == 8
                        && (format and 8.inv()) == 1 ->
                    "banner_native_$name"
                else -> null
            }
        }
    }

    override fun readSettings(): MediationSettings {
        // Parses again under settingsLock on every call. Empty or unparsable settings give an
        // empty MediationSettings.
        synchronized(settingsLock) {
            parseSettings()
            return MediationSettings(settingsMap ?: emptyMap())
        }
    }

    override fun toString(): String = identifier

    override fun parseSettings() {
        val logger = SdkSettings
        val error = "Invalid json $identifier: $settings"
        try {
            // A top-level value that is not an object, such as "[1]", raises JSONException. Any
            // failure is logged and leaves settingsMap with its previous value.
            settingsMap = if (settings.isNotEmpty()) {
                JsonUtils.toMap(
                    JSONTokener(settings).nextValue() as? JSONObject
                        ?: throw JSONException("Unterminated object")
                )
            } else {
                null
            }
        } catch (e: Throwable) {
            ErrorLogger.log(e, StringUtils.withTrailing(error, ' '), logger, Log.ERROR)
        }
    }

    companion object {

        private fun resolveSource(json: JSONObject): MediationNetwork {
            val lock = MediationNetwork.lock
            // A missing id reads as -1, which goes to the lookup branch.
            return when (val id = json.optInt("id", -1)) {
                14 -> MediationNetwork.empty
                29 -> MediationNetwork.unknownSource
                53 -> MediationNetwork.empty
                67 -> MediationSdkFactory.getNetwork(2)
                68 -> MediationSdkFactory.getNetwork(26)
                else -> {
                    // The list is shared between unit infos, so growing it and writing entries
                    // happen under the MediationNetwork lock.
                    synchronized(lock) {
                        val list = MediationNetwork.items
                        var source: MediationNetwork? = list.getOrNull(id)

                        if (source == null) {
                            val net = json.opt("net")?.toString()
                            if (net == "AdMob") {
                                // A network created here is stored under its id, so later units
                                // with the same id share it.
                                source = MediationNetwork(30, id, "DSPExchange")
                            } else {
                                if (net != null) {
                                    // Known networks are resolved without being stored in the list
                                    val found = MediationSdkFactory.findNetwork(net)
                                    if (found != null) return found
                                }
                                source = MediationNetwork(32, id, net ?: "Custom")
                            }
                            // Negative ids are never stored, so each such unit gets a new
                            // instance. For id 5 and a list of size 3, indices 3 and 4 are filled
                            // with null and the source goes at 5.
                            if (id >= 0) {
                                while (list.size <= id) list.add(null)
                                list[id] = source
                            }
                        }
                        source
                    }
                }
            }
        }
    }
}
