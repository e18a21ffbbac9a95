/*
 * Lets several LevelPlay adapter loads of one format share a single core mediation ad load. loadAd
 * queues a PendingLoad with its parsed floor and starts a core request only when none is in
 * flight; otherwise the new load joins the running one. onAdLoadSuccess drains the queue under the
 * lock, gives the ad to the first non-cancelled load whose floor the ad's CPM meets, and fails
 * those below floor. A bid ad first has its content loaded through a request built with this
 * bridge. Shared state sits behind a ReentrantLock, and callbacks to pending loads run after it is
 * released.
 */
package com.velvovik.adapters.ironsource.core

import android.util.Log

import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.ironsource.mediationsdk.adunit.adapter.internal.listener.AdapterAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class AdLoadBridge(
    private val adFormat: AdFormat,
    private val adSize: AdSize?
) : MediationAdLoadCallback {
    /**
     * Set when a core load begins and cleared when it finishes.
     */
    private var loader: MediationAdLoader? = null
    @Volatile
    private var unitRequest: MediationAdUnitRequest? = null
    @Volatile
    private var coreAd: MediationAd? = null
    @Volatile
    private var coreApplied = false
    private val lock = ReentrantLock()
    /**
     * Limited in loadAd to one entry for ad view formats and two otherwise.
     */
    private var pendingQueue = ArrayDeque<PendingLoad>(2)
    @Volatile
    private var lastError: AdError? = null

    override val logTag: String
        get() = "${adFormat.label} > Bridge"

    override fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader) {
        this.loader = loader
    }

    /**
     * The queue is swapped out under the lock and failed afterwards, so listener code never runs
     * while the lock is held; every load fails with NO_FILL rather than the received error.
     */
    override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
        lock.withLock {
            this.lastError = error
            this.unitRequest = null
            this.loader = null
            val queue = this.pendingQueue
            this.pendingQueue = ArrayDeque(2)
            queue
        }.forEach { it.fail(AdError.NO_FILL) }
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        val failedToLoad = ArrayList<PendingLoad>()
        var contentRequest: MediationAdContentRequest? = null
        val selectedLoad = lock.withLock {
            this.loader = null
            this.coreAd = ad
            var selected: PendingLoad? = null
            // Scans in FIFO order. For example, an ad at CPM 1.5 with queued floors [2.0, 1.0]
            // sends the first load to failedToLoad and selects the second.
            while (pendingQueue.isNotEmpty()) {
                val next = pendingQueue.removeFirst()
                if (next.isCancelled) continue
                if (ad.costPerMille < next.floor) {
                    if (MediationAdFactory.isDevLogsEnabled) {
                        debug(next, "(D) Skip load ad bellow floor", 2)
                    }
                    failedToLoad.add(next)
                } else {
                    selected = next
                    break
                }
            }

            if (selected == null) {
                return@withLock null
            }

            if (ad is MediationAdBid) {
                // Bid ads must load their content before being delivered
                coreAd = null
                // Pushing the selected load back to the front makes it the first candidate again
                // once the bid content arrives.
                pendingQueue.addFirst(selected)
                val selectRequest = MediationAdFactory.buildRequest(ad, this, request)
                unitRequest = selectRequest
                contentRequest = selectRequest
            } else {
                // A non-bid ad is applied directly, and coreApplied then blocks further loads.
                coreApplied = true
                unitRequest = null
            }
            selected
        }

        if (selectedLoad == null) {
            // No load qualified, so every load that was skipped as below floor fails.
            failedToLoad.forEach { it.fail(AdError.NO_FILL) }
            return
        }

        val selectRequest = contentRequest
        if (selectRequest != null) {
            if (MediationAdFactory.isDevLogsEnabled && isDebugLogEnabled(selectedLoad, 3)) {
                debug(selectedLoad, "${ad.sourceName}: (D) Select loaded bid and try load ad content", 3)
            }
            try {
                (ad as MediationAdBid).loadAdContent(selectRequest, 0.001, 14)
            } catch (e: Throwable) {
                // A throw from the content load is treated as a full core failure, which fails
                // every queued load and sets lastError.
                onAdLoadFailure(request, AdError(e.message))
            }
            failedToLoad.forEach { it.fail(AdError.NO_FILL) }
            return
        }

        // The selected load is delivered with isBid false; loads still queued after it get the
        // same ad with true and are not checked against their floors.
        this.deliverLoadedAd(selectedLoad, ad, false, request)

        lock.withLock {
            val retries = pendingQueue
            pendingQueue = ArrayDeque(2)
            retries
        }.forEach {
            if (!it.isCancelled) {
                deliverLoadedAd(it, ad, true, request)
            }
        }
        failedToLoad.forEach { it.fail(AdError.NO_FILL) }
    }

    private fun deliverLoadedAd(
        pending: PendingLoad,
        ad: MediationAd,
        isBid: Boolean,
        request: MediationAdUnitRequest
    ) {
        if (MediationAdFactory.isDevLogsEnabled && isDebugLogEnabled(pending, 3)) {
            debug(pending, "${ad.sourceName}: (D) Loaded ad content", 3)
        }
        // Marks the pending load with the flag it receives, so only loads served after the
        // selected one are flagged.
        pending.coreApplied = isBid
        if (adFormat.isAdView) {
            // Ad view formats go through banner delivery with the request converted for banners.
            pending.deliverBanner(ad, request.forBannerAd())
        } else {
            pending.deliver(ad)
        }
    }

    fun getCoreAd(): MediationAd? = coreAd

    fun reportLoss(winnerPrice: Double, winnerNetwork: Int) {
        if (coreApplied) {
            debug(this, "Loaded not core ad, but core applied to second place", 3)
            return
        }
        val ad = coreAd
        // Taking and clearing coreAd means a loss is acted on at most once.
        coreAd = null
        if (ad == null) {
            if (MediationAdFactory.isDevLogsEnabled) {
                debug(
                    this,
                    "(D) Core adapter failed ${lastError?.message}",
                    3
                )
            }
            return
        }
        try {
            (ad as? MediationAdBid)?.noticeLoss(102, winnerPrice, winnerNetwork) ?: ad.destroy()
        } catch (e: Throwable) {
            debug(this, "Notice loss ${Log.getStackTraceString(e)}", 6)
        }

        if (MediationAdFactory.isDevLogsEnabled) {
            debug(this, "(D) Core adapter loss", 2)
        }
    }

    /**
     * Tries a plain parse, then retries with commas replaced by dots: "1,25" gives 1.25, while
     * "abc" or a null string gives null, which loadAd rejects.
     */
    private fun parseFloor(floor: String?): Double? {
        try {
            return floor?.toDouble()
        } catch (_: Throwable) {
            try {
                return floor?.replace(',', '.')?.toDouble()
            } catch (_: Throwable) {
                return null
            }
        }
    }

    fun loadAd(config: AdData, loader: CoreAdLoader, listener: AdapterAdListener) {
        // The lock is taken by hand, and every exit path unlocks it before calling the listener.
        lock.lock()

        // Drop the oldest pending loads beyond the queue limit
        val maxQueueSize = if (adFormat.isAdView) 1 else 2
        // Evicted loads lose their listener and never get a result. For example, a second banner
        // loadAd evicts the one still waiting.
        while (pendingQueue.size >= maxQueueSize) {
            val removed = pendingQueue.removeFirst()
            removed.listener = null

            if (MediationAdFactory.isDevLogsEnabled) {
                debug(removed, "(D) Removed with timeout", 2)
            }
        }

        if (coreApplied) {
            lock.unlock()
            debug(
                this,
                "Invalid load state. Skip load with ad already applied",
                6
            )

            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL,
                3,
                AdError.NO_FILL.message
            )
            return
        }

        // A stored error fails every new load at once with that error's code and message.
        val lastLoadError = lastError
        if (lastLoadError != null) {
            lock.unlock()
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL,
                lastLoadError.code,
                lastLoadError.message
            )
            return
        }

        val floorStr = AdapterHelper.extractFloor(config)
        val floor = parseFloor(floorStr)
        if (floor == null) {
            lock.unlock()
            debug(this, "Skip load with invalid floor: $floorStr", 5)

            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL,
                10,
                "Invalid floor: $floorStr"
            )
            return
        }
        val pending = PendingLoad(adFormat, floor, listener)

        // The pending load is set as the loader's translator before it joins the queue.
        loader.setTranslator(pending)
        pendingQueue.add(pending)

        val currentRequest = unitRequest
        // Joins the in-flight request: if a core ad is already held, the success path is rerun at
        // once to serve the queue; otherwise the load waits.
        if (currentRequest != null) {
            val content = coreAd
            lock.unlock()
            if (content != null) {
                onAdLoadSuccess(currentRequest, content)
            } else {
                if (MediationAdFactory.isDevLogsEnabled) {
                    debug(pending, "(D) Wait to load response", 2)
                }
            }
            return
        }

        val request: MediationMutableAdUnitRequest
        try {
            request = MediationAdFactory.buildRequest(adFormat)
        } catch (e: Throwable) {
            lock.unlock()
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL,
                0,
                e.message
            )
            return
        }
        // Set before unlocking so that a concurrent loadAd joins this request instead of starting
        // a second one.
        this.unitRequest = request
        lock.unlock()

        // The size is set and the load is started outside the lock, after the request is
        // published.
        adSize?.let {
            request.setAdSize(it)
        }

        if (MediationAdFactory.isDevLogsEnabled) {
            debug(pending, "(D) Init and load core ad $adSize", 3)
        }
        request.setSourceId(33)
        request.initAndLoadAd(this)
    }
}
