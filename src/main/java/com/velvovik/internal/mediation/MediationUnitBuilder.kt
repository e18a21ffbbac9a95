/*
 * Builds the MediationLoader for one ad format from the remote unit list and per-unit floor
 * predictions. Each positive prediction becomes a floor-priced request, and the requests are
 * sorted from highest floor to lowest. Each request is then either moved into bidding, migrated to
 * another mediation wrapper, or left for the waterfall. A request that leaves the waterfall is set
 * to null in the shared list so later passes skip it. The surviving requests, plus optional
 * Endless and LastPage tail units, form the MediationWaterfall, and the bidding requests form the
 * BidAuction; both are linked back to the loader.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.bidding.BidAdBase
import com.velvovik.internal.bidding.BidAuction
import com.velvovik.internal.bidding.BidRequestFactory
import com.velvovik.internal.bidding.BiddingUnitRequest
import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.internal.main.AdPriorityConfig
import com.velvovik.internal.main.MainAdFactory
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.debug
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdSize
import java.util.Locale

/**
 * Sorts by descending floor, so floors 1.5 and 3.0 order as 3.0 then 1.5. If either request is
 * null, the pair compares as equal.
 */
private fun compareByPrice(rq1: ContentAdRequest?, rq2: ContentAdRequest?): Int {
    return if (rq1 != null && rq2 != null)
        rq2.floor.compareTo(rq1.floor)
    else
        0
}

private fun createItem(
    format: AdFormat,
    unitInfo: MediationUnitInfo,
    floor: Double,
    casId: String,
): NativeAdRequest {
    val item = MainAdFactory.createRequest(casId, format)
    item.floor = floor

    // The unit and adapter are attached only when the source yields a real adapter. Without them,
    // later loops skip the request through their `?: continue` and `return@forEach` guards.
    val adapter = unitInfo.source.getAdapter(true)
    if (adapter !== NullAdapter) {
        item.unit = unitInfo
        item.adapter = adapter
    }
    return item
}

internal fun buildUnits(
    format: AdFormat,
    casId: String,
    remoteData: AdPriorityConfig,
    predictions: FloatArray?
): MediationLoader? {
    val units = remoteData.units
    val mediationRequests = ArrayList<ContentAdRequest?>(units.size / 2)

    // Each prediction index is matched to the unit at the same index. A prediction is dropped if
    // it is zero or negative, if its index is past the end of the unit list, or if its unit label
    // starts with "Core". For example, predictions [0.5, 0, 2.0] with two units keep only unit 0.
    predictions?.forEachIndexed { index, floorPrice ->
        if (floorPrice > 0f && index < units.size
            && !units[index].label.startsWith("Core")
        ) {
            mediationRequests.add(
                createItem(
                    format = format,
                    unitInfo = units[index],
                    floor = floorPrice.toDouble(),
                    casId = casId
                )
            )
        }
    }

    // With no requests and fallback disabled there is nothing to load, so null is returned. With
    // fallback enabled, building continues so the LastPage unit can still be added.
    if (mediationRequests.size > 1) mediationRequests.sortWith(::compareByPrice)
    else if (mediationRequests.isEmpty() && !SdkSettings.isFallbackEnabled)
        return null

    val biddingRequests = ArrayList<BidAdBase>()
    val formatMask = format.bit
    // This mask asks an adapter for a native bid together with the current format's bit.
    val nativeFormatMask = formatMask or AdFormat.NATIVE.bit

    val size = when (format.value) {
        0 -> AdSize.BANNER
        5 -> AdSize.MEDIUM_RECTANGLE
        else -> null
    }

    for (i in mediationRequests.indices) {
        val item = mediationRequests[i] ?: continue
        val unitInfo = item.unit ?: continue
        val adapter = item.adapter ?: continue
        val formatFlags = adapter.supportBidding()

        // Bidding is skipped when the adapter's flags lack this format's bit. A medium rectangle
        // is also accepted when the adapter supports the banner bit.
        if (formatFlags and formatMask != formatMask
            && (format != AdFormat.MEDIUM_RECTANGLE
                    || formatFlags and AdFormat.BANNER.bit != AdFormat.BANNER.bit)
        ) continue

        // A known "mediation" value that differs from the unit's own source moves the unit to that
        // wrapper. Failures are only logged, and the request is removed from the waterfall either
        // way.
        val migrateTo = unitInfo.getStrParameter("mediation")
        if (!migrateTo.isNullOrEmpty()) {
            val wrapper = when (migrateTo.lowercase(Locale.ROOT)) {
                "admob", "gad" -> MediationNetwork.ADMOB
                "max" -> MediationNetwork.MAX
                "is" -> MediationNetwork.IRON_SOURCE
                else -> null
            }
            if (wrapper != null && wrapper != unitInfo.source) {
                if (SdkSettings.isDebugEnabled) {
                    adapter.debug("(D) ${format.label} > Migrate to '$migrateTo' mediation", Log.VERBOSE)
                }

                // Migrate to new mediation
                runCatching {
                    adapter.migrateToMediation(wrapper.id)
                }.onFailure {
                    adapter.debug("${format.label} > Migrate failed ${Log.getStackTraceString(it)}", Log.ERROR)
                }

                runCatching {
                    wrapper.getAdapter(true).connectToOwnMediation(unitInfo)
                }.onFailure {
                    adapter.debug("${format.label} > Connect failed ${Log.getStackTraceString(it)}", Log.ERROR)
                }
                adapter.config.addFormat(format, false)
                mediationRequests[i] = null
                continue
            }
        }

        // Without the 0x400 (or Ogury's 0x800) flag the unit stays in the waterfall.
        if (formatFlags and 0xC00 == 0) continue

        // Any throwable during bidding setup is logged and the loop goes on. The request then
        // stays in the waterfall list.
        try {
            val request: BidAdBase? = if (adapter is MediationAdapter) {
                // Also request a native ad bid when the adapter supports it
                if (formatMask == AdFormat.BANNER.bit && formatFlags and 0x200 == 0x200) {
                    val nativeUnit = adapter.initBidding(nativeFormatMask, unitInfo, null)
                    if (nativeUnit != null) {
                        val nativeRequest = BiddingUnitRequest(nativeUnit, item)
                        nativeRequest.request.format = AdFormat.NATIVE
                        biddingRequests.add(nativeRequest)
                        adapter.config.addFormat(AdFormat.NATIVE, false)
                        mediationRequests[i] = null
                    }
                }

                val unit = adapter.initBidding(formatMask, unitInfo, size)
                if (unit != null) BiddingUnitRequest(unit, item) else null
            } else {
                // Adapters that are not MediationAdapter get their bid request from
                // BidRequestFactory, which also receives the remote config.
                BidRequestFactory.selectBidRequest(item, unitInfo, adapter, remoteData)
            }
            if (request != null) {
                biddingRequests.add(request)
                adapter.config.addFormat(format, false)
                mediationRequests[i] = null
            }
        } catch (e: Throwable) {
            adapter.debug("${format.label} ${Log.getStackTraceString(e)}", Log.ERROR)
        }
    }

    // After this loop, the Endless tail unit is added only when endless is configured and a kept
    // unit has source id 13.
    var endlessAdded = remoteData.endless != 0
    val realRequests = ArrayList<MediationAdUnitWrapper>()

    mediationRequests.forEach {
        if (it == null) return@forEach
        val unitInfo = it.unit ?: return@forEach
        val adapter = it.adapter ?: return@forEach
        val config = adapter.config
        // A unit is skipped when its adapter config already supports mediation for this format
        // under the same adapter id.
        if (config.supportMediation(format)
            && config.adapterId == unitInfo.source.id
        ) return@forEach // Mediation already init

        if (endlessAdded && unitInfo.source.id == 13) {
            endlessAdded = false
        }
        realRequests.add(MediationAdUnitWrapper(unitInfo, it))
    }
    if (remoteData.endless != 0 && !endlessAdded) {
        if (MediationNetwork.LAST_PAGE.getAdapter(false) != NullAdapter) {
            // Tail units use a floor of -1.0 and are appended after the sorted units. Endless gets
            // lvl 12 and LastPage gets lvl 14.
            val unit = MediationUnitInfo(MediationNetwork.ENDLESS, "Endless", lvl = 12)
            val item = createItem(format, unit, -1.0, casId)
            item.unitId = unit.label
            realRequests.add(MediationAdUnitWrapper(unit, item))
        }
    }
    if (remoteData.endless != 0 || SdkSettings.isFallbackEnabled) {
        if (MediationNetwork.LAST_PAGE.getAdapter(false) != NullAdapter) {
            val unit = MediationUnitInfo(MediationNetwork.LAST_PAGE, lvl = 14)
            val item = createItem(format, unit, -1.0, casId)
            item.unitId = "LastPage"
            realRequests.add(MediationAdUnitWrapper(unit, item))
        }
    }

    var mediationMaxLevel = 0
    var biddingMaxLevel = 0
    // Level limits are computed only for non-rewarded formats with at least 10 waterfall units and
    // with bit 1 of the format flags clear; otherwise both stay 0. For example, bidding lvls 3 and
    // 5 with a waterfall maximum of 8 give biddingMaxLevel 5 and mediationMaxLevel 8.
    if (format !== AdFormat.REWARDED && realRequests.size >= 10
        && remoteData.formatFlags.get(format.value) and 1 != 1
    ) {
        biddingRequests.forEach {
            if (it.data.lvl > biddingMaxLevel) biddingMaxLevel = it.data.lvl
        }
        mediationMaxLevel = biddingMaxLevel

        realRequests.forEach {
            if (it.data.lvl > mediationMaxLevel) mediationMaxLevel = it.data.lvl
        }
    }

    // Bit 2 of the format flags selects waterfall mode, and bit 8 sets allowBiddingAsEnd.
    val mediation = MediationWaterfall(
        units = realRequests.toTypedArray(),
        isWaterfall = remoteData.formatFlags.get(format.value) and 2 == 2
    )
    val auction = BidAuction(
        units = biddingRequests.toTypedArray(),
        maxLvl = biddingMaxLevel
    )
    val loader = MediationLoader(
        adType = format,
        bidding = auction,
        mediation = mediation,
        needLevel = mediationMaxLevel,
        allowBiddingAsEnd = remoteData.formatFlags.get(format.value) and 8 == 8
    )
    // The back references can only be set here, because the loader needs both the mediation and
    // the auction to be built first.
    mediation.request = loader
    auction.owner = loader

    if (biddingRequests.isNotEmpty())
        auction.debug("Init ${biddingRequests.size} ad units", Log.DEBUG)
    mediation.debug("Init ${realRequests.size} ad units", Log.DEBUG)
    return loader
}
