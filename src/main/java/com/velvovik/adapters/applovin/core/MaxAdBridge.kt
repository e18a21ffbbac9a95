/*
 * Per ad unit bridge between MAX adapter calls and the CAS mediation loader. startLoad attaches an
 * AdBridge translator and starts or reuses a request, the load callbacks deliver the outcome to
 * that translator, and applyWinnerAd settles the result after MAX picks a winner. A loaded bid is
 * not delivered at once, because its content is loaded through a second request first. Translator,
 * pending request and cached ad are shared between these paths. Most changes to them happen under
 * one lock, and callbacks into the translator are made after unlocking.
 */
package com.velvovik.adapters.applovin.core

import android.content.Context
import android.util.Log

import com.applovin.mediation.MaxAd
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.velvovik.adapters.applovin.getAdNetworkId
import com.velvovik.adapters.applovin.toMaxAdapterError
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max

internal class MaxAdBridge : MediationAdLoadCallback {

    /**
     * Guards the swaps of translator, pending request and cached ad between startLoad and the load
     * callbacks.
     */
    private val lock = ReentrantLock()

    private var adLoader: MediationAdLoader? = null

    @Volatile
    private var unitRequest: MediationAdUnitRequest? = null

    @Volatile
    private var lastError: MaxAdapterError? = null

    @Volatile
    private var loadedAd: MediationAd? = null

    @Volatile
    private var translator: AdBridge? = null

    /**
     * Set after the first loss of a cached non-bid ad; the next loss destroys the ad and clears
     * the flag.
     */
    private var lossSent = false

    override val logTag: String get() = translator?.logTag ?: "Bridge"

    override fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader) {
        adLoader = loader
    }

    /**
     * State is cleared under the lock, but the translator is notified only after unlocking.
     */
    override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
        val maxError = error.toMaxAdapterError()
        lock.lock()
        lastError = maxError
        unitRequest = null
        adLoader = null

        val bridge = translator
        translator = null
        lock.unlock()

        bridge?.notifyLoadFailed(maxError)
    }

    /**
     * There are four outcomes. With no translator the ad stays in loadedAd. A price below the
     * translator's floor, for example 0.8 CPM against a floor of 1.0, is reported as NO_FILL. A
     * non-bid ad is handed to the translator. A bid triggers loading of its content.
     */
    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        lock.lock()
        adLoader = null
        loadedAd = ad

        val bridge = translator
        if (bridge == null) {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled()) {
                debug("(D) Ad loaded but translator is null", Log.WARN)
            }
            return
        }

        if (ad.costPerMille < bridge.floor) {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled()) {
                bridge.debug("(D) Skip load ad bellow floor: ${bridge.floor}", Log.VERBOSE)
            }

            bridge.notifyLoadFailed(MaxAdapterError.NO_FILL)
            translator = null
            return
        }

        if (ad !is MediationAdBid) {
            bridge.adInstance = ad
            loadedAd = null

            if (!MaxAdapterRegistry.isInitialized()) {
                InternalSettings.applyAdSettings()
            }
            lock.unlock()

            if (MediationAdFactory.isDevLogsEnabled()) {
                if (bridge.isDebugLogEnabled(Log.DEBUG)) {
                    bridge.debug("${ad.sourceName}: (D) Loaded ad content", Log.DEBUG)
                }
            }

            bridge.onAdLoadSuccess(request, ad)
            return
        }

        loadedAd = null
        // The bid's content gets its own request, built with this bridge, and it replaces
        // unitRequest so startLoad still sees a pending load.
        val bridgeRequest = MediationAdFactory.buildRequest(ad, this, request)
        unitRequest = bridgeRequest
        lock.unlock()

        if (MediationAdFactory.isDevLogsEnabled()) {
            bridge.debug("(D) Select loaded bid and try load ad content", Log.DEBUG)
        }

        try {
            ad.loadAdContent(bridgeRequest, 0.001, 5)
        } catch (e: Throwable) {
            // If the translator was already cleared elsewhere, the failure is dropped without
            // notifying anyone.
            val bridge = translator ?: return
            bridge.debug("Load ad content failed ${Log.getStackTraceString(e)}", Log.WARN)

            bridge.notifyLoadFailed(MaxAdapterError.INTERNAL_ERROR)
            unitRequest = null
            translator = null
        }
    }

    val loadError: MaxAdapterError?
        get() = lock.withLock { lastError }

    /**
     * Called once MAX has chosen a winner. Returns the ad when this bridge's translator already
     * holds one; otherwise settles the cached ad as a loss and returns null.
     */
    fun applyWinnerAd(unitId: String, winnerAd: MaxAd): MediationAd? {
        val bridge = translator
        val translatorAd = bridge?.adInstance

        translator = null
        unitRequest = null

        if (translatorAd != null) {
            if (MediationAdFactory.isDevLogsEnabled()) {
                debug("(D) Core adapter applied loaded ad to MAX for $unitId", Log.DEBUG)
            }
            return translatorAd
        }

        val cachedAd = loadedAd
        if (cachedAd == null) {
            if (MediationAdFactory.isDevLogsEnabled()) {
                debug("(D) Core adapter have no loaded ad for $unitId", Log.DEBUG)
            }
            return null
        }

        // A bid reports the loss with the winner's price as CPM, for example revenue 0.0025 gives
        // 2.5, clamped at zero for negative revenue.
        if (cachedAd is MediationAdBid) {
            loadedAd = null
            try {
                val networkId = winnerAd.getAdNetworkId()
                cachedAd.noticeLoss(
                    102,
                    max(winnerAd.revenue * 1000.0, 0.0),
                    networkId
                )
            } catch (e: Throwable) {
                debug("Notice loss ${Log.getStackTraceString(e)}", Log.ERROR)
            }
        } else if (lossSent) {
            loadedAd = null
            lossSent = false

            try {
                cachedAd.destroy()
            } catch (e: Throwable) {
                debug("Destroy ad ${Log.getStackTraceString(e)}", Log.ERROR)
            }
        } else {
            lossSent = true

            MaxAdapterRegistry.keepLoadedAd(unitId, this, cachedAd)
        }

        if (MediationAdFactory.isDevLogsEnabled()) {
            debug("(D) Core adapter loss in MAX for $unitId", Log.DEBUG)
        }
        translator = null
        return null
    }

    /**
     * Reads the floor from MAX's third-party placement id and retries with a decimal comma
     * replaced, so "1,25" gives 1.25. A null or unparsable value logs a warning and returns null.
     */
    fun parseFloor(params: MaxAdapterResponseParameters): Double? {
        val thirdPartyFloor = params.thirdPartyAdPlacementId
        try {
            return thirdPartyFloor!!.toDouble()
        } catch (e: Throwable) {
            try {
                return thirdPartyFloor!!.replace(',', '.').toDouble()
            } catch (e: Throwable) {
                debug("Skip load with invalid floor: $thirdPartyFloor", Log.WARN)
                return null
            }
        }
    }

    /**
     * When a request is still pending, an existing result is handed to the new translator instead
     * of starting another request.
     */
    fun startLoad(
        context: Context,
        translator: AdBridge,
        params: MaxAdapterResponseParameters
    ) {
        lock.lock()
        val oldTarget = this.translator
        this.translator = translator

        val oldRequest = unitRequest
        if (oldRequest != null) {
            if (oldTarget != null) {
                val cachedAd = oldTarget.adInstance
                if (cachedAd != null) {
                    oldTarget.adInstance = null
                    lock.unlock()

                    // The old translator's ad moves to the new one, so each delivered ad has a
                    // single owner.
                    translator.onAdLoadSuccess(oldRequest, cachedAd)
                    return
                }
            }

            val cachedAd = loadedAd
            lock.unlock()

            if (cachedAd != null) {
                // Replaying the success path runs the floor check against the new translator. With
                // nothing cached, the pending load reports to the new translator later.
                onAdLoadSuccess(oldRequest, cachedAd)
            }
            return
        }

        val request = MediationAdFactory.buildRequest(translator.format)
        unitRequest = request

        // Runs while the lock is still held, before the request starts loading.
        InternalSettings.applyMediationSettings()
        lock.unlock()

        request.setSourceId(33)
        // A with_waterfall custom parameter other than the default 1 limits the request to bids.
        if (params.customParameters.getInt("with_waterfall", 1) != 1) {
            request.setParameter("cas_mediation_bid_only", true)
        }

        if (translator.format.isAdView) {
            MaxAdapterRegistry.applyBannerSize(request, params, context)
        } else if (translator.format == AdFormat.NATIVE) {
            MaxAdapterRegistry.applyRequestOptions(request, params)
        }

        request.initAndLoadAd(this)
    }

}
