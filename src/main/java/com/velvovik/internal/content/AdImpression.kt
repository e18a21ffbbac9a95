/*
 * Tracks one loaded mediation ad (price, precision, source network, unit, creative and label) and
 * exposes it through the content-info interfaces. The constructor requires a main adapter already
 * registered for the CAS id. It copies the ad's fields, applies the revenue multiplier, stores the
 * ad with a three-hour expiry and posts a latency event. onAdShown, applyBidResult and onAdClicked
 * each act at most once, guarded by bits in flags. applyBidResult releases the ad from the store
 * and adds this impression to the depth and lifetime revenue totals shared in SdkSettings.
 */
package com.velvovik.internal.content

import android.text.format.DateUtils
import com.velvovik.internal.main.CasServices
import com.velvovik.internal.main.MainAdFactory
import com.velvovik.internal.mediation.MediationNetwork
import com.velvovik.internal.mediation.MediationSdkFactory
import com.velvovik.internal.services.AdReportEvent
import com.velvovik.internal.services.ImpressionEntry
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import org.json.JSONArray

internal class AdImpression(
    ad: MediationAd,
    override val format: AdFormat,
    @JvmField val casId: String,
    latencyMillis: Long,
    loadMode: Int
) : AdStatusHandler,
    AdContentInfo, AdInfo
{
    @JvmField
    val services: CasServices

    // Starts as MediationNetwork.empty and is replaced by loadExtras, either with the extras'
    // network or by a lookup on the ad's source id.
    @JvmField
    var source: MediationNetwork

    // Stays "cas" unless the ad's extras are MediationExtras, whose network value overwrites it.
    @JvmField
    var networkTag: String? = "cas"

    // Upper-cased leading letters of the extras label, appended to source.name in sourceLabel;
    // only set for source id 30.
    @JvmField
    var sourceSuffix: String? = null

    // CPM after the optional multiplier, rounded to three decimals; 0.0 when the ad reports a
    // negative CPM.
    @JvmField
    var scaledCpm: Double = 0.0

    @JvmField
    var precision: Int = 0

    @JvmField
    var unitId: String? = null

    @JvmField
    var label: String? = null

    @JvmField
    var adCreativeId: String? = null

    // Bit set of once-only events: 0x1 shown, 0x2 bid result applied, 0x08 click reported.
    @JvmField
    var flags: Int = 0

    // Raw CPM from the ad, clamped to 0.0 if negative; applyBidResult treats it as the previous
    // price.
    @JvmField
    var costPerMille: Double = 0.0



    init {
        // Construction fails unless MainAdFactory already has an adapter for this CAS id.
        val main = MainAdFactory.findAdapter(casId) ?: throw IllegalArgumentException(
            "Required Main ad adapter for CAS Id `$casId` is not created yet"
        )
        services = main.services

        source = MediationNetwork.empty
        precision = ad.revenuePrecision
        unitId = ad.unitId
        adCreativeId = ad.creativeId
        // updateRevenue reads services.revenueConfig, so services must be assigned before this
        // call.
        updateRevenue(ad)

        loadExtras(ad)

        // The loaded ad is kept for 3 hours
        val store = SdkSettings.impressionStore
        // Expiry is absolute wall-clock time: creation time plus three hours.
        val entry = ImpressionEntry(ad, System.currentTimeMillis() + 3 * DateUtils.HOUR_IN_MILLIS)
        // Entries are guarded by store.lock; applyBidResult later removes this ad through release.
        synchronized(store.lock) {
            store.entries.add(entry)
        }

        // createTask may return null, and then no latency event is sent.
        val analyticsEvent = services.events.createTask(2)
        if (analyticsEvent != null) {
            analyticsEvent.attach(this, null)
            analyticsEvent.writer.apply {
                name("latency")
                value(latencyMillis)
                // Load modes 0 to 3 map to one-letter codes; any other value leaves out the
                // load_mode field.
                val loadModeLog: String? = when (loadMode) {
                    0 -> "M"
                    1 -> "A"
                    2 -> "R"
                    3 -> "I"
                    else -> null
                }
                if (loadModeLog != null) {
                    name("load_mode")
                    value(loadModeLog)
                }
            }
            CASHandler.work(analyticsEvent)
        }
    }

    // Formats 0, 5 and 6 all report as Banner; unknown format values give AdType.None.
    override val adType: AdType
        get() = when (format.value) {
            0,
            5,
            6 -> AdType.Banner

            1 -> AdType.Interstitial
            2 -> AdType.Rewarded
            3 -> AdType.AppOpen
            4 -> AdType.Native
            else -> AdType.None
        }

    override val cpm: Double
        get() = scaledCpm

    override val creativeId: String?
        get() = adCreativeId

    override val creativeIdentifier: String?
        get() = adCreativeId

    override val identifier: String?
        get() = unitId

    override val impressionDepth: Int
        get() = SdkSettings.impressionDepth

    override val lifetimeRevenue: Double
        get() = revenueTotal

    override val network: String
        get() = source.name

    // Inverts revenuePrecision: precision 0 gives 2, 1 gives 1, any other value gives 0.
    override val priceAccuracy: Int
        get() = when(precision) {
            0 -> 2
            1 -> 1
            else -> 0
        }

    override val priority: Int
        get() = source.serverId

    override val networkName: String?
        get() = networkTag

    override val originalCpm: Double
        get() = costPerMille

    // Per-impression revenue from CPM, e.g. scaledCpm 2.5 gives 0.0025.
    override val revenue: Double
        get() = scaledCpm / 1000.0

    override val revenuePrecision: Int
        get() = precision

    // The lifetime sum is kept in micros by applyBidResult, so 2500 micros reads as 0.0025.
    override val revenueTotal: Double
        get() = SdkSettings.totalRevenueMicros.toDouble() / 1_000_000.0

    override val sourceId: Int
        get() = source.id

    override val sourceName: String
        get() = source.name

    override val sourceUnitId: String?
        get() = unitId

    override val unitLabel: String?
        get() = label

    // Any throwable from the adapter lookup yields an empty string.
    override val versionInfo: String
        get() = try {
            source.getAdapter(true).sdkVersion
        } catch (_: Throwable) {
            ""
        }

    // For example, source name "X" with suffix "AB" gives "XAB".
    override val sourceLabel: String
        get() {
            val sourceSuffix = sourceSuffix
            return if (sourceSuffix != null) {
                source.name + sourceSuffix
            } else {
                source.name
            }
        }

    // Sets label, networkTag, sourceSuffix and source from the ad. If the extras are
    // MediationExtras with a different source id, label and suffix are reset but the extras'
    // network stays in networkTag.
    private fun loadExtras(ad: MediationAd) {
        val extras = ad.extras
        if (extras is MediationExtras) {
            label = extras.label
            networkTag = extras.network
            // For label "ab12" the loop stops at '1' and the suffix becomes "AB"; "1ab" gives
            // null. An all-letter label never breaks, so the suffix keeps its previous value.
            if (ad.sourceId == 30
                && !extras.label.startsWith('x')
            ) {
                // Leading letters of the label become the source name suffix
                for (i in extras.label.indices) {
                    if (!extras.label[i].isLetter()) {
                        sourceSuffix = if (i == 0) null
                        else extras.label.substring(0, i).uppercase()
                        break
                    }
                }
            }
            // The extras' network is used only when its id matches the ad's source id.
            if (ad.sourceId == extras.source.id) {
                source = extras.source
                return
            }
        }
        // Reached when extras are not MediationExtras or their source id differs.
        source = MediationSdkFactory.getNetwork(ad.sourceId)
        label = null
        sourceSuffix = null
    }

    // Every click is logged, but the click event is sent only for the first one.
    fun onAdClicked(ad: MediationAd, debugUnit: MediationAdListener) {
        if (debugUnit.isDebugLogEnabled(3)) {
            debugUnit.debug("${ad.sourceName}: Click", 3)
        }
        if (markFlag(0x08)) return

        val analyticsEvent = services.events.createTask(4)
        if (analyticsEvent != null) {
            analyticsEvent.attach(this, null)
            CASHandler.work(analyticsEvent)
        }
    }

    // Applies the final price once per impression (flag 0x02) and returns false on a repeat. It
    // posts any pending billing notice, updates bid unit prices and either keeps the old price or
    // takes the ad's new one. It then reports large drops, notifies services, releases the ad and
    // adds to the totals.
    fun applyBidResult(ad: MediationAd, debugUnit: MediationAdListener): Boolean {
        if (markFlag(0x02)) return false

        var reportError = 0

        // The parameter is cleared before posting, so these extras cannot post the same notice
        // twice.
        val bill = ad.extras?.getParameter("cas_bid_bill")
        if (bill != null) {
            ad.extras?.setParameter("cas_bid_bill", null)
            if (debugUnit.isDebugLogEnabled(2)) {
                debugUnit.debug("${ad.sourceName}: Post billing notice", 2)
            }
            CASHandler.postIO(bill as Runnable)
        }

        // For an unknown bid, every unit of the same source whose label ends in "Bid" gets the new
        // price at its index in this format's price array. Indexes past the array are logged at
        // level 6 and skipped.
        if (ad.extras?.getParameter("cas_bid_unknown") == 1) {
            val unitCount = services.config.units.size
            val bidPrice = ad.costPerMille.toFloat()
            val sourceId = ad.sourceId
            for (unitIndex in 0 until unitCount) {
                val unit = services.config.units[unitIndex]
                if (unit.source.id != sourceId) continue
                if (!unit.label.endsWith("Bid")) continue

                val prices = services.config.formatPrices[format.value]
                if (prices == null || unitIndex >= prices.size) {
                    SdkSettings.debug(
                        "Invalid CPM update for " +
                                format + " with index " + unitIndex, 6
                    )
                    continue
                }
                prices[unitIndex] = bidPrice
            }
        }

        // The price before any update, restored onto the ad or compared with the new one, and
        // passed to onCpmUpdated.
        val ecpm = costPerMille
        val adapterInfo = source

        // A non-empty configured array keeps the old price when it lists source.serverId; entries
        // that are not ints read as -2.
        val keepOldPriority: Boolean = services.config.getParameter(
            "ignore_fresh_irld_sc"
        ).let {
            val arr = it as? JSONArray
            if (arr != null && arr.length() > 0) {
                val sourceCode = adapterInfo.serverId
                for (index in 0..<arr.length()) {
                    if (sourceCode == arr.optInt(index, -2)) return@let true
                }
                false
            } else {
                // Without a configured list, source 30 keeps its price unless the source code is 61
                adapterInfo.id == 30
                        && adapterInfo.serverId != 61
            }
        }

        if (keepOldPriority) {
            // The old price and precision are written back onto the ad, so it carries the earlier
            // values.
            ad.costPerMille = ecpm
            ad.revenuePrecision = precision
        } else {
            val newEcpm = ad.costPerMille
            if (newEcpm > 0.0) {
                // With old 10.0 and new 7.5 the drop of 2.5 exceeds 2.0, giving report 32; new 8.5
                // drops only 1.5, so nothing is reported.
                if (ecpm - newEcpm > ecpm * 0.2) {
                    if (debugUnit.isDebugLogEnabled(3)) {
                        debugUnit.debug(
                            "${ad.sourceName}: Revenue fell more than 20%",
                            3
                        )
                    }
                    reportError = 32
                }
            } else if (ad.revenuePrecision == 0) {
                reportError = 64
                if (debugUnit.isDebugLogEnabled(5)) {
                    debugUnit.debug(
                        ad.sourceName + ": Revenue undisclosed",
                        5
                    )
                }
            }
            unitId = ad.unitId
            adCreativeId = ad.creativeId
            precision = ad.revenuePrecision
            updateRevenue(ad)

            loadExtras(ad)
        }
        // Receives the price from before this update.
        services.onCpmUpdated(this, ecpm)

        if (reportError != 0) {
            val report = AdReportEvent(
                reportError, casId, null, format, source.serverId, label)
            CASHandler.work(report)
        }

        // For example, scaledCpm 2.5 gives revenue 0.0025, adding 2500 micros; toLong truncates
        // any fraction.
        SdkSettings.impressionStore.release(ad)
        SdkSettings.impressionDepth++
        SdkSettings.totalRevenueMicros += (revenue * 1_000_000).toLong()
        return true
    }

    // The multiplier applies only when revenueConfig.flags has bit 0x200. CPM 1.23456 at 1.5 gives
    // 1.85184, ×1000 rounds to 1852, so 1.852. Negative input sets both prices to 0.0.
    private fun updateRevenue(ad: MediationAd) {
        costPerMille = ad.costPerMille
        var adjustedRevenue = 0.0
        if (ad.costPerMille < 0) {
            costPerMille = 0.0
        } else {
            val settings = services.revenueConfig
            var multiplier = 1f
            if ((settings.flags and 0x200) == 0x200) {
                multiplier = settings.cpmMultiplier
            }
            adjustedRevenue = kotlin.math.round(ad.costPerMille * multiplier * 1000.0) / 1000.0
        }
        scaledCpm = adjustedRevenue
    }

    /**
     * Mark the impression with the corresponding flag.
     * @return true if flag is already enabled.
     */
    fun markFlag(flag: Int): Boolean {
        val newFlags = flags or flag
        if (flags == newFlags) return true

        flags = newFlags
        return false
    }

    // True only when every bit of flag is set, since and binds before ==.
    fun hasFlag(flag: Int): Boolean = flags and flag == flag

    // Acts once (flag 0x1) and returns false on a repeat. It refreshes from the ad unless a bid
    // result was already applied, and runs applyBidResult at once when the source setting
    // irld_on_show is 1.
    fun onAdShown(ad: MediationAd, debugUnit: MediationAdListener): Boolean {
        if (markFlag(0x1)) return false

        // After applyBidResult has run, its values are kept and not overwritten by the shown ad.
        if (flags and 0x2 != 0x2) {
            unitId = ad.unitId
            adCreativeId = ad.creativeId
            precision = ad.revenuePrecision
            updateRevenue(ad)

            loadExtras(ad)
        }

        val logMsg = "Shown creative ${ad.creativeId} "
        if (debugUnit.isDebugLogEnabled(3)) {
            debugUnit.debug(ad.sourceName + ": " + logMsg, 3)
        }

        if (source.settings().getIntParameter("irld_on_show", 0) == 1) {
            applyBidResult(ad, debugUnit)
        }
        return true
    }
}
