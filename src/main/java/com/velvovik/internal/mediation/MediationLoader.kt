/*
 * Sets up and runs one load of a mediated ad for a single format by running a bidding auction and
 * a waterfall side by side or one after the other. loadAd stores the request, then startLoading
 * posts the auction and, in parallel mode, the waterfall to CASHandler. selectWinner does nothing
 * until both sides have finished. It then compares the best cached units by floor, tells each side
 * whether it won or lost, and delivers the ad or an error. A positive priority lets a failed round
 * start loading again before the failure is reported.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.WeakRefHolder
import com.velvovik.internal.bidding.BidAuction
import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError

internal class MediationLoader(
    adType: AdFormat,
    val bidding: BidAuction,
    mediation: MediationWaterfall,
    needLevel: Int,
    allowBiddingAsEnd: Boolean
) : DebugUnit, MediationAdLoaderWork {

    val format = adType
    val waterfall = mediation
    /**
     * Retry budget for failed rounds. Each failed selection lowers it by one, a value of 100 drops
     * straight to 0, and bidding-only mode sets it to 0 at the start.
     */
    var priority = needLevel
    /** True when the waterfall loads beside the bidding, not after it. */
    val parallelWaterfall = allowBiddingAsEnd

    /**
     * Uses the current request's tag, and falls back to the format label when no request is held.
     */
    override val logTag: String
        get() = request?.logTag ?: format.label

    var request: ContentAdRequest? = null

    /**
     * Highest floor seen in the current round. It rises only through applyFloor and goes back to
     * 0.0 once selectWinner reaches an outcome.
     */
    var requestFloor = 0.0

    var biddingOnly = false

    val placeholderUnit = WeakRefHolder<MediationAdUnitWrapper>(null)

    override fun loadAd(request: MediationAdUnitRequest) {
        // Throws ClassCastException for any other request type.
        request as ContentAdRequest

        applyFloor(request.floor)
        // Bidding-only mode needs at least one bidding unit and the parameter present with any
        // value. The waterfall is then skipped both when loading and when selecting.
        biddingOnly = bidding.units.isNotEmpty() && request.getParameter("cas_mediation_bid_only") != null
        if (biddingOnly) debug("Request use Bidding Only mode", Log.DEBUG)
        this.request = request

        startLoading()
    }

    /** Starts the waterfall after bidding when it does not run in parallel, otherwise selects the winner. */
    fun startWaterfall() {
        if (!biddingOnly && !parallelWaterfall) {
            waterfall.request = this
            // When the previous pass ran past the last unit, the pass restarts at half the start
            // index. For example, a startIndex of 6 resumes at unit 3.
            if (waterfall.loadIndex >= waterfall.units.size) {
                waterfall.loadIndex = waterfall.startIndex / 2
                waterfall.debug("Begin request from place ${waterfall.loadIndex}", Log.VERBOSE)
            }
            CASHandler.post(waterfall)
        } else {
            selectWinner()
        }
    }

    fun startLoading() {
        // Nothing can load until loadAd has stored a request, and selectWinner clears it again at
        // every outcome.
        if (request == null) return

        if (priority > 0) {
            if (biddingOnly) {
                priority = 0
                bidding.priority = 0
            } else {
                debug("Begin request with priority $priority", Log.VERBOSE)
            }
        }

        // Units already cached from an earlier round raise the floor before new loads begin.
        val biddingUnit = bidding.findBestCached()
        biddingUnit?.let {
            applyFloor(it.request.floor)
        }

        if (!biddingOnly) {
            val waterfallUnit = waterfall.getCachedUnit()
            waterfallUnit?.let {
                applyFloor(it.request.floor)
            }
            // In parallel mode the waterfall is posted here; otherwise startWaterfall posts it
            // later.
            if (parallelWaterfall) {
                waterfall.request = this
                if (waterfall.loadIndex >= waterfall.units.size) {
                    waterfall.loadIndex = waterfall.startIndex / 2
                    waterfall.debug("Begin request from place ${waterfall.loadIndex}", Log.VERBOSE)
                }
                CASHandler.post(waterfall)
            }
        }

        bidding.owner = this
        // The auction is posted only when it is not already running, so calling this again does
        // not start a second one.
        if (bidding.isFinished()) {
            bidding.debug("Begin request", Log.VERBOSE)
            bidding.busy = true
            CASHandler.post(bidding)
        }
    }

    fun selectWinner() {
        if (!bidding.isFinished()) {
            bidding.debug("Waiting for completion", Log.DEBUG)
            return
        }
        if (!biddingOnly && waterfall.loadIndex < waterfall.units.size) {
            waterfall.debug("Waiting for completion", Log.DEBUG)
            return
        }

        val r = request
        // Without a load callback the request is dropped and notified of failure with nulls.
        if (r == null || r.getLoadCallback() == null) {
            debug("Ad Container is not exist", Log.DEBUG)
            request = null
            r?.notifyLoadFailure(null, null)
            return
        }
        val biddingUnit = bidding.findBestCached()
        val waterfallUnit = if (biddingOnly) null else waterfall.getCachedUnit()
        val win: MediationAdUnitWrapper?
        val winHandler: MediationUnitHandler
        val loss: MediationAdUnitWrapper?
        val lossHandler: MediationUnitHandler
        // Ties go to bidding. With floors 2.0 and 2.0 the bidding unit wins and the waterfall unit
        // becomes the loss.
        if (biddingUnit != null
            && (waterfallUnit == null
                    || biddingUnit.request.floor >= waterfallUnit.request.floor)
        ) {
            win = biddingUnit
            winHandler = bidding
            loss = waterfallUnit
            lossHandler = waterfall
        } else {
            win = waterfallUnit
            winHandler = waterfall
            loss = biddingUnit
            lossHandler = bidding
        }

        requestFloor = 0.0
        if (win == null) {
            // Reports the highest error code among all units of both sides, starting from code 0.
            // With unit errors 2 and 3, error 3 is reported.
            var error = AdError(0)
            for (unit in bidding.units) {
                val unitError = unit.error
                if (unitError != null && error.code < unitError.code) {
                    error = unitError
                }
            }
            for (unit in waterfall.units) {
                val unitError = unit.error
                if (unitError != null && error.code < unitError.code) {
                    error = unitError
                }
            }
            // While priority remains, a new round starts instead of failing: priority 2 becomes 1
            // and startLoading runs again.
            if (decrementPriority(false)) {
                startLoading()
            } else {
                if (isDebugLogEnabled(Log.DEBUG)) {
                    debug("Ads status: $error", Log.DEBUG)
                }
                request?.let {
                    request = null
                    it.onFailure(error)
                }
            }
            return
        }

        debug("Ads status: Loaded", Log.DEBUG)
        // A successful load drops priority to 0, so later rounds get no retries.
        decrementPriority(true)
        val ad = win.prepareAdToPresent()
        if (ad == null) {
            debug("Win unit return null from free ad", Log.ERROR)
            // The selection runs again over the units that are still cached.
            selectWinner()
            return
        }

        if (loss != null) {
            val lossAd = loss.ad
            if (lossAd != null && lossHandler.isDebugLogEnabled(Log.DEBUG)) {
                lossHandler.debug(
                    "${lossAd.sourceName}: Loss with \$${SdkSettings.priceFormat.format(loss.request.floor)}",
                    Log.DEBUG
                )
            }
            lossHandler.onLoss(win)
        }

        if (winHandler.isDebugLogEnabled(Log.DEBUG)) {
            winHandler.debug(
                "${ad.sourceName}: Won with \$${SdkSettings.priceFormat.format(ad.costPerMille)}",
                Log.DEBUG
            )
        }
        winHandler.onWin(win, loss)

        // The request is cleared before the callback runs. An exception from the callback is only
        // logged and leaves the loader idle.
        request = null
        try {
            r.finishLoad(ad, win.request)
        } catch (e: Throwable) {
            debug("On Load success callback failed ${Log.getStackTraceString(e)}", Log.ERROR)
        }
    }

    /** Only the highest floor wins at the same time */
    fun applyFloor(floor: Double) {
        if (requestFloor < floor) {
            requestFloor = floor
            debug("Apply request floor $floor", Log.VERBOSE)
        }
    }

    fun penalizeUnits(handler: MediationUnitHandler, sourceID: Int, error: AdError) {
        // Every unit of the handler whose network id matches is destroyed and penalized, not only
        // the first one.
        for (i in 0 until handler.size) {
            val unit = handler[i]
            if (unit.data.source.id == sourceID) {
                unit.destroy()
                unit.applyErrorPenalty(error, true)
                sendUnitEvent(unit, handler)
                unit.debug("Ad Unit get penalty with error: $error", Log.WARN)
            }
        }
    }

    fun sendUnitEvent(unit: MediationAdUnitWrapper, handler: MediationUnitHandler) {
        // Sends event 2 for waterfall units and event 1 for the others. Nothing is sent when no
        // handler is registered or its reference has been cleared.
        MediationAdUnitWrapper.eventHandlerRef?.get()?.onEvent(
            unit, if (handler is MediationWaterfall) 2 else 1
        )
    }

    fun decrementPriority(loaded: Boolean): Boolean {
        var load = priority

        if (load > 0) {
            // With priority 3 and a failed round, priority becomes 2. With 100 or a successful
            // load it becomes 0.
            priority = if (loaded || load == 100) 0 else --load
        } else {
            return false
        }

        if (priority == 0) {
            // A negative start index is left unchanged.
            if (waterfall.startIndex >= 0) waterfall.startIndex = 0
            bidding.priority = 0
        }
        return true
    }
}
