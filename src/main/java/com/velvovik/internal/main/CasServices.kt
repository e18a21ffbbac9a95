package com.velvovik.internal.main

import com.velvovik.internal.content.AdImpression
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler

/**
 * The services of one CAS id: its configuration, the Core units of each format, the analytics
 * events and the settings taken from the configuration.
 */
internal class CasServices(
    @JvmField val casId: String,
    @JvmField val config: AdPriorityConfig
) {

    @JvmField
    val lock = Any()

    /** Core units by format value, built on first use; a unit given back is removed. */
    @JvmField
    val coreUnits = arrayOfNulls<MutableList<MediationUnitInfo>>(AdFormat.values().size)

    @JvmField
    val events = EventTracker(this)

    @JvmField
    val revenueConfig = RevenueConfig(
        config.getIntParameter("revenue_flags", 0),
        (config.getParameter("cpm_multiplier") as? Number)?.toFloat() ?: 1f
    )

    @JvmField
    val settings = Settings(
        config.getIntParameter("min_interval", -1),
        config.getIntParameter("refresh_interval", -1)
    )

    /** Drops a Core unit that can not serve: it is no longer offered for the format. */
    fun removeCoreUnit(format: AdFormat, unit: MediationUnitInfo) {
        // coreUnits is only changed under lock.
        synchronized(lock) {
            coreUnits[format.value]?.remove(unit)
        }
    }

    /** The CPM of a shown impression changed; the change is reported as an analytics event. */
    fun onCpmUpdated(impression: AdImpression, oldCpm: Double) {
        // When there is no events URL there is no task, so nothing is attached or sent.
        events.createTask(3)?.apply {
            attach(impression, null)
            writer.name("old_cpm").value(oldCpm)
            CASHandler.work(this)
        }
    }

    /** Revenue settings: flag 0x200 applies the CPM multiplier. */
    class RevenueConfig(@JvmField val flags: Int, @JvmField val cpmMultiplier: Float)

    /** Intervals in seconds from the configuration; -1 when unset. */
    class Settings(@JvmField val minInterval: Int, @JvmField val refreshInterval: Int)
}

/** Hands out the analytics events of a CAS id; none when the configuration has no events URL. */
internal class EventTracker(private val pool: CasServices) {

    fun createTask(code: Int): AnalyticsTask? {
        // Any value is turned into text, so a non-string parameter also counts as a URL.
        val url = pool.config.getParameter("events_url")?.toString()
        // An empty URL counts as unset.
        if (url.isNullOrEmpty()) return null
        return AnalyticsTask(code, pool.casId, url)
    }
}
