/*
 * Runs one bidding round for a MediationLoader across a fixed set of bid units. run first checks
 * that the loader has parameters, that units exist and that the priority matches; if any check
 * fails, control goes straight to the waterfall. Otherwise it reuses each compatible cached bid,
 * requests new bids under a fresh auction id and reports every unit to the loader. Units call back
 * through onUnitResult, and once busy is false and no unit has status 10, the waterfall starts
 * with the floor applied. onWin and onLoss send the outcome to the units as loss notices and set
 * the winner's clearing price.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.mediation.MediationUnitHandler
import com.velvovik.internal.mediation.MediationLoader
import com.velvovik.internal.mediation.MediationAdUnitWrapper
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.base.CASHandler
import java.lang.ref.WeakReference
import java.util.UUID

internal class BidAuction(
    val units: Array<BidAdBase>,
    maxLvl: Int
) : MediationUnitHandler, Runnable {

    /**
     * Starts at maxLvl; run bids only while it equals the loader's priority.
     */
    var priority = maxLvl

    var owner: MediationLoader? = null
    /**
     * run clears busy on every path except a postponed one, which leaves it unchanged.
     */
    var busy = false

    init {
        // Each unit holds only a weak reference back to the auction, so the units do not keep it
        // alive.
        units.forEach {
            it.responseHandlerRef.ref = WeakReference(this)
        }
    }

    override val logTag: String
        get() = (owner?.logTag ?: "Unlinked") + " > Bidding"

    override fun run() {
        val loader = owner ?: return
        val loadParams = loader.request
        if (loadParams == null) {
            debug("Skipped with no load params", Log.DEBUG)
            busy = false
            loader.startWaterfall()
            return
        }
        if (units.isEmpty()) {
            debug("Skip empty request", Log.VERBOSE)
            busy = false
            loader.startWaterfall()
            return
        }
        if (priority != loader.priority) {
            debug("Skip low priority request", Log.VERBOSE)
            busy = false
            loader.startWaterfall()
            return
        }
        val bannerParams = loadParams as? MediationBannerAdRequest
        if (bannerParams != null && bannerParams.adSizeId == 3) {
            debug("Skipped with no support THIN size banner", Log.DEBUG)
            busy = false
            loader.startWaterfall()
            return
        }
        // Only requests whose unitId is not "Core" can be postponed; a postponed run returns
        // without starting the waterfall.
        if (loadParams.unitId != "Core" && SdkSettings.shouldPostpone(this)) {
            debug("Flow was postponed", Log.VERBOSE)
            return
        }
        // One id is shared by every bid requested in this pass.
        val auctionId = UUID.randomUUID().toString()
        for (unit in units) {
            if (unit.shouldSkipLoad()) continue
            // A cached bid is reused when the new load parameters are compatible with its request;
            // otherwise it is cleared and a new bid is requested, as after a banner size change.
            if (unit.isAdCached()) {
                if (loadParams.isCompatible(unit.request)) {
                    val ad = unit.ad
                    if (ad != null && unit.isDebugLogEnabled(Log.DEBUG)) {
                        unit.debug(
                            ad.sourceName + ": " + "Cached Bid " + "$" +
                                    SdkSettings.priceFormat.format(unit.request.floor), Log.DEBUG
                        )
                    }
                    loader.sendUnitEvent(unit, this)
                    loader.applyFloor(unit.request.floor)
                    continue
                } else {
                    unit.debug("The ad will be destroyed due to a change in the requested ad size.", Log.DEBUG)
                    unit.clearBid()
                }
            }
            // The loader's current floor is passed as the alternative floor for the new bid.
            unit.requestBid(loadParams, auctionId, loader.requestFloor)
            loader.sendUnitEvent(unit, this)
        }
        busy = false
        // If no unit is left at status 10, the waterfall starts now; otherwise it starts from
        // onUnitResult.
        if (isFinished()) {
            loader.startWaterfall()
        }
    }

    override val size: Int
        get() = units.size

    override operator fun get(index: Int): MediationAdUnitWrapper {
        return units[index]
    }

    fun findBestCached(): MediationAdUnitWrapper? {
        var best: MediationAdUnitWrapper? = null
        for (unit in units) {
            // A later unit with an equal floor replaces the earlier one, so ties go to the last
            // cached unit; e.g. floors 1.0, 2.0, 2.0 pick the third.
            if (unit.isAdCached() && (best == null || !(best.request.floor > unit.request.floor))) {
                best = unit
            }
        }
        return best
    }

    fun isFinished(): Boolean {
        if (busy) return false
        for (unit in units) {
            if (unit.status == 10) {
                return false
            }
        }
        return true
    }

    override fun onLoss(winner: MediationAdUnitWrapper) {
        val winnerPrice = winner.request.floor
        val winnerId = winner.getSourceId()
        for (unit in units) {
            unit.noticeLoss(103, winnerPrice, winnerId)
        }
    }

    override fun onWin(winner: MediationAdUnitWrapper, other: MediationAdUnitWrapper?) {
        winner as BidAdBase
        // The clearing price is the highest floor among the other wrapper and every other cached
        // unit, defaulting to 0.0 from source 33; e.g. other at 1.2 and a cached unit at 1.5 give
        // 1.5 from that unit's source.
        var lostPrice = other?.request?.floor ?: 0.0
        var lostSrc = other?.ad?.sourceId ?: 33
        for (unit in units) {
            if (unit === winner || !unit.isAdCached()) continue
            val unitPrice = unit.request.floor
            if (lostPrice < unitPrice) {
                lostPrice = unitPrice
                lostSrc = unit.getSourceId()
            }
            // Each other cached unit is told it lost to the winner's floor with reason 102.
            unit.noticeLoss(102, winner.request.floor, winner.getSourceId())
        }
        winner.priceSourceId = lostSrc
        winner.price = lostPrice
    }

    override fun onUnitResult(task: MediationAdUnitWrapper, fromCache: Boolean) {
        val loader = owner ?: return
        loader.sendUnitEvent(task, this)
        loader.applyFloor(task.request.floor)
        // When this result leaves the auction idle with no unit at status 10, finishBid is posted
        // through CASHandler; it applies this unit's floor and starts the waterfall.
        if (isFinished()) {
            CASHandler.post {
                finishBid(loader, task)
            }
        }
    }

    companion object {

        fun finishBid(loader: MediationLoader, unit: MediationAdUnitWrapper) {
            loader.applyFloor(unit.request.floor)
            loader.startWaterfall()
        }
    }
}
