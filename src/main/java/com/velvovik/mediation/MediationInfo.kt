package com.velvovik.mediation

import com.cleversolutions.ads.AdSize

/** The configuration of one ad unit of a network. */
interface MediationInfo {
    /** The network name and, when there is one, the unit label: "net_label". */
    val identifier: String

    val net: String

    val label: String

    val unitLabel: String

    val sourceId: Int

    val lvl: Int

    /** The raw settings JSON of the unit. */
    val settings: String

    /** Names of the unit's parameters. */
    val parameterKeys: Set<String>

    /**
     * The result may be null. Callers must handle a key the unit does not have.
     */
    fun getStrParameter(key: String): String?

    fun readSettings(): MediationSettings

    /**
     * The settings key of the name for a format flag (1 banner, 2 interstitial, 4 rewarded,
     * 8 native, 64 app open); null when the banner size has no key.
     */
    fun key(name: String, format: Int, size: AdSize?, isMediaView: Boolean, isMetric: Boolean): String?
}
