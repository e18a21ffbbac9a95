/*
 * Loads an ordered array of unit wrappers one at a time for a MediationLoader. Each run() advances
 * loadIndex until a unit is loading, a compatible cached ad is found, a floor stops the scan or
 * the list ends; then it calls loader.selectWinner. Units answer through onUnitResult via the weak
 * reference set in init, and onUnitResult posts run again while the scan is open. loadIndex starts
 * at units.size, so nothing loads until a caller lowers it and sets request. startIndex stays -1
 * outside waterfall mode.
 */
package com.velvovik.internal.mediation

import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import java.lang.ref.WeakReference

internal class MediationWaterfall(
    @JvmField val units: Array<MediationAdUnitWrapper>,
    isWaterfall: Boolean
) : Runnable, MediationUnitHandler {

    @JvmField
    var startIndex: Int = if (isWaterfall) 0 else -1

    @JvmField
    var loadIndex: Int = units.size

    @JvmField
    var request: MediationLoader? = null

    override val logTag: String
        get() = (request?.logTag ?: "Unlinked") + " > Waterfall"

    init {
        for (unit in units) {
            // A weak reference, so a unit does not keep its waterfall alive.
            unit.responseHandlerRef.ref = WeakReference(this)
        }
    }

    override fun run() {
        val loader = request ?: return
        // With no load parameters the waterfall finishes at once and the loader selects from what
        // it has.
        val mainRequest = loader.request ?: let {
            debug(this, "Skipped with no load params", 3)
            finishWaterfall(loader)
            return
        }

        // Only units other than "Core" are postponed; run returns without finishing, so loadIndex
        // is kept for a later run.
        if (mainRequest.unitId != "Core" && SdkSettings.shouldPostpone(this)) {
            // Skip load ads if pause request is enabled and not core unit.
            debug(this, "Request was postponed", 2)
            return
        }

        while (loadIndex < units.size) {
            val unit = units[loadIndex]
            // Units with a lvl below the loader's priority are passed over.
            if (unit.data.lvl < loader.priority) { // Skip unit if low priority
                loadIndex++
                continue
            }

            val requestFloor = loader.requestFloor
            // The scan stops instead of skipping, so later units are not tried; with requestFloor
            // 2.0, a unit floored at 1.5 ends the waterfall.
            if (requestFloor > 0.0 && unit.request.floor < requestFloor) {
                // Skip units below the requested floor
                debug(this, "Skipped with floor $requestFloor", 3)
                break
            }

            // Status 10 marks a load in progress, so run waits for onUnitResult.
            if (unit.status == 10) {
                // Wait for response
                return
            }

            if (unit.shouldSkipLoad()) {
                loadIndex++
                continue
            }

            if (unit.isAdCached()) {
                // A compatible cached ad is reported, raises the floor and ends the scan, with
                // loadIndex left on it.
                if (mainRequest.isCompatible(unit.request)) {
                    loader.sendUnitEvent(unit, this)
                    loader.applyFloor(unit.request.floor)
                    if (startIndex >= 0) {
                        startIndex = loadIndex
                    }
                    break
                }

                debug(
                    unit,
                    "The ad will be destroyed due to a change in the requested ad size.",
                    3
                )
                // After the incompatible ad is destroyed, the unit falls through and loads again
                // with the new parameters.
                unit.destroyAd()
            }

            if (unit.status != 10) {
                unit.error = null
                unit.ad = null
                unit.status = 10
                // The unit is reset and marked loading before the request is prepared, the
                // callback is set and the adapter starts.
                unit.request.onRequestReady(mainRequest)
                unit.request.apply {
                    setLoadCallback(unit)
                    initAdapter()
                }
            }
            loader.sendUnitEvent(unit, this)
            // Returning here keeps a single unit loading at a time.
            return
        }

        // A scan that reached the end without a cached ad resets startIndex to 0 in waterfall
        // mode.
        if (startIndex >= 0 && loadIndex >= units.size) {
            startIndex = 0
        }

        finishWaterfall(loader)
    }

    fun getCachedUnit(): MediationAdUnitWrapper? {
        for (unit in units) {
            if (unit.isAdCached()) return unit
        }
        return null
    }

    fun finishWaterfall(loader: MediationLoader) {
        // Setting loadIndex to the end stops onUnitResult from posting run again.
        loadIndex = units.size

        if (isDebugLogEnabled(this, 2) && units.isNotEmpty()) {
            val trace = StringBuilder()

            // One character per unit: '_' for status 1 or 15, '~' loading, '>' status 16, '+'
            // cached, '*' no error, '-' error; for example "+~-".
            for (unit in units) {
                trace.append(
                    when {
                        unit.status == 1 || unit.status == 15 -> '_'
                        unit.status == 10 -> '~'
                        unit.status == 16 -> '>'
                        unit.isAdCached() -> '+'
                        unit.error == null -> '*'
                        else -> '-'
                    }
                )
            }
            debug(this, trace.toString(), 2)
        }

        loader.selectWinner()
    }

    override val size: Int
        get() = units.size

    override operator fun get(index: Int) = units[index]

    override fun onUnitResult(task: MediationAdUnitWrapper, success: Boolean) {
        val loader = request ?: return

        // loadIndex is read before any change, so the repost check below uses the value from
        // before a failure moves it forward.
        val index = loadIndex
        if (success) {
            val ad = task.ad
            // A bid ad is rejected here: it is destroyed, penalized with error 10 and reported.
            if (ad is MediationAdBid) {
                val notSupport = AdError(10, "Bid Ad not supported in the processing")
                if (isDebugLogEnabled(task, 6)) {
                    debug(task, "${ad.sourceName}: $notSupport", 6)
                }
                task.destroyAd()
                task.applyErrorPenalty(notSupport, true)
                loader.sendUnitEvent(task, this)
            } else {
                loader.applyFloor(task.request.floor)
            }
        } else if (index < units.size && units[index] === task) {
            loadIndex = index + 1
            loader.sendUnitEvent(task, this)
        }
        if (index < units.size) {
            // Run posts again while the scan is open; after a success the same index returns and
            // is taken as cached.
            CASHandler.post(this)
        }
    }

    /**
     * Win and loss results need no handling in this class.
     */
    override fun onWin(winner: MediationAdUnitWrapper, loser: MediationAdUnitWrapper?) {
    }

    override fun onLoss(winner: MediationAdUnitWrapper) {
    }

}
