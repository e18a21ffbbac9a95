/*
 * Connects one mediation ad request to the Google ads adapter callbacks. loadAd reads a floor from
 * the server parameters, stores the Google callback and starts a request with this bridge as its
 * callback. Results then come back through onAdLoadSuccess or onAdLoadFailure. A loaded bid gets a
 * second content request, and a non-bid ad is wrapped in GoogleAdBridge and delivered on the main
 * thread. claimAd later returns the delivered ad, or reports a loss for the pending ad or destroys
 * it; shared fields change under one lock, and Google callbacks are mostly called after unlocking.
 */
package com.velvovik.adapters.google.core

import android.util.Log
import android.view.View
import com.velvovik.adapters.google.wrapper.GoogleAdBridge
import com.velvovik.adapters.google.wrapper.NativeAdWrapper
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdSize
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdCallback
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import java.io.Serializable
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.max
import org.json.JSONObject
import com.google.android.gms.ads.mediation.MediationAdLoadCallback as GoogleAdLoadCallback

/**
 * Used by the direct Log calls in claimAd and loadAd; other messages go through debug, which uses
 * logTag.
 */
private const val TAG = "CAS.AI_C"

internal class AdBridge(
    val requestId: Int,
    private val format: AdFormat,
    private var size: AdSize?
) : MediationAdLoadCallback, Serializable {

    override val logTag: String
        get() = format.label + " > Bridge"

    private val lock = ReentrantLock()

    /**
     * Once set, every later loadAd fails at once with this same error.
     */
    private var loadError: AdError? = null
    /**
     * Parsed in loadAd from the "label" server parameter; it stays null until a load supplies a
     * valid floor.
     */
    private var floor: Double? = null
    /**
     * The Google callback waiting for a result; most paths clear it before calling it, so a later
     * success finds it null and only logs a warning.
     */
    private var loadCallback: GoogleAdLoadCallback<*, *>? = null

    /**
     * While this is non-null, loadAd reuses pendingAd instead of building a new request.
     */
    private var pendingRequest: MediationAdUnitRequest? = null
    /**
     * A loaded ad that is not applied yet; claimAd reports a loss for it or destroys it.
     */
    private var pendingAd: MediationAd? = null

    /**
     * Set once an ad is handed to Google; while set, loadAd refuses new loads and claimAd returns
     * it.
     */
    private var appliedAd: GoogleAdBridge? = null

    private var adLoader: MediationAdLoader? = null

    override fun onAdLoadBegin(
        request: MediationAdUnitRequest,
        adLoader: MediationAdLoader?
    ) {
        this.adLoader = adLoader
    }

    override fun onAdLoadFailure(
        request: MediationAdUnitRequest,
        error: com.cleversolutions.ads.AdError
    ) {
        // The wrapped error is stored so that later loadAd calls fail with it without loading
        // again.
        val answer = AdError(error.code, error.message, "com.velvovik")
        lock.lock()
        loadError = answer
        pendingRequest = null
        adLoader = null
        val callback = loadCallback
        loadCallback = null
        lock.unlock()
        // Called outside the lock, so code in the callback can call back into this bridge.
        callback?.onFailure(answer)
    }

    override fun onAdLoadSuccess(
        request: MediationAdUnitRequest,
        ad: MediationAd
    ) {
        lock.lock()
        adLoader = null
        // Set before the callback check, so an ad that loads with no waiting callback stays
        // available to claimAd or a later loadAd.
        pendingAd = ad
        val callback = loadCallback
        if (callback == null) {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled) debug("(D) Ad loaded but load callback is null", Log.WARN)
            return
        }
        // A null floor means no loadAd has accepted a valid floor, so the load is reported as an
        // internal error.
        val floor = this.floor
        if (floor == null) {
            loadCallback = null
            lock.unlock()
            callback.onFailure(RequestRegistry.internalError)
            return
        }
        // Example: with a floor of 1.20, an ad at 0.95 fails; it stays in pendingAd so claimAd can
        // still report a loss for it or destroy it.
        if (ad.costPerMille < floor) {
            loadCallback = null
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled) {
                debug("(D) Skip load ad bellow floor: $floor", Log.VERBOSE)
            }
            callback.onFailure(RequestRegistry.internalError)
            return
        }
        // A bid's content is loaded through a new request that has this bridge as its callback.
        // pendingAd is cleared so claimAd does not settle the bid while its content loads.
        if (ad is MediationAdBid) {
            pendingAd = null
            if (MediationAdFactory.isDevLogsEnabled) debug("(D) Select loaded bid and try load ad content", Log.DEBUG)
            val pendingRequest = MediationAdFactory
                .buildRequest(ad, this, request)
            this.pendingRequest = pendingRequest
            lock.unlock()
            try {
                ad.loadAdContent(pendingRequest, 0.001, 0)
            } catch (t: Throwable) {
                // Clearing pendingRequest and loadCallback lets the next loadAd build a fresh
                // request instead of waiting on this one.
                debug("Load ad content failed ${Log.getStackTraceString(t)}", Log.WARN)
                callback.onFailure(RequestRegistry.internalError)
                this.pendingRequest = null
                loadCallback = null
            }
            return
        }
        // The wrapper becomes the ad's listener and appliedAd, and all pending state is cleared
        // before delivery.
        val wrapper = GoogleAdBridge(format, ad)
        ad.listener = wrapper
        appliedAd = wrapper
        loadCallback = null
        pendingAd = null
        pendingRequest = null
        lock.unlock()
        // Delivery is posted to the main thread, where the banner view is created.
        CASHandler.main {
            deliverAd(request, wrapper, callback)
        }
    }

    /**
     * Picks what to report by format and passes whatever Google's onSuccess returns to
     * bridge.setCallback.
     */
    private fun deliverAd(
        request: MediationAdUnitRequest,
        bridge: GoogleAdBridge,
        callback: GoogleAdLoadCallback<*, *>
    ) {
        if (MediationAdFactory.isDevLogsEnabled) {
            val ad = bridge.ad
            if (isDebugLogEnabled(Log.DEBUG)) {
                debug("${ad.sourceName}: (D) Loaded ad content", Log.DEBUG)
            }
        }
        @Suppress("UNCHECKED_CAST")
        val adCallback = callback as GoogleAdLoadCallback<Any, MediationAdCallback>
        try {
            bridge.setCallback(
                when {
                    // For banner formats, the view is built from request.forBannerAd(), forced
                    // visible and attached to the bridge, and the bridge itself is reported.
                    format.isAdView -> {
                        val ad = bridge.ad as MediationBannerAd
                        val adView = ad.createView(request.forBannerAd(), bridge)
                        if (adView.visibility != View.VISIBLE)
                            adView.visibility = View.VISIBLE
                        bridge.setView(adView)
                        adCallback.onSuccess(bridge)
                    }
                    // Native ads are wrapped in NativeAdWrapper with the request's context; other
                    // formats report the bridge directly.
                    request.format == AdFormat.NATIVE -> {
                        adCallback.onSuccess(NativeAdWrapper(request.context, bridge))
                    }
                    else -> {
                        adCallback.onSuccess(bridge)
                    }
                }
            )
        } catch (e: Throwable) {
            // A throw from view creation, the cast or onSuccess fails the callback and destroys
            // the ad.
            val ad = bridge.ad
            if (isDebugLogEnabled(Log.ERROR)) {
                debug("${ad.sourceName}: Create ad wrapper failed ${Log.getStackTraceString(e)}", Log.ERROR)
            }
            callback.onFailure(RequestRegistry.internalError)
            bridge.ad.destroy()
            // The destroyed ad is no longer applied, so claimAd and later loads do not reach it.
            lock.lock()
            appliedAd = null
            lock.unlock()
            return
        }
    }

    fun getFloor(): Double {
        // Example: a floor of 2.0 gives 1.5, 0.3 gives 0.01, and no floor gives 0.0.
        return floor?.let { max(it - 0.5, 0.01) } ?: 0.0
    }

    // Accepts a comma as the decimal separator too
    private fun String?.parseDouble(): Double? {
        if (this != null) {
            try {
                return toDouble()
            } catch (e: Throwable) {
                try {
                    return replace(',', '.').toDouble()
                } catch (e: Throwable) {
                }
            }
        }
        return null
    }

    /**
     * With no applied ad, any pending ad is settled and null is returned: a bid gets noticeLoss
     * with the stored floor and winnerFloor, and any other ad is destroyed.
     */
    fun claimAd(winnerFloor: Int): GoogleAdBridge? {
        lock.lock()
        appliedAd?.let {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled) Log.i(TAG, "(D) Core adapter applied ad to GAD")
            return it
        }
        val ad = pendingAd
        if (ad == null) {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled) Log.d(TAG, "(D) Core adapter no fill");
            return null
        }
        if (ad is MediationAdBid) {
            // pendingAd is cleared before unlocking, so a second claimAd finds nothing to settle
            // again.
            pendingAd = null
            lock.unlock()
            try {
                ad.noticeLoss(
                    102,
                    floor ?: 0.0,
                    winnerFloor
                )
            } catch (e: Throwable) {
                debug("Notice loss ${Log.getStackTraceString(e)}", Log.ERROR)
            }
        } else {
            pendingAd = null
            lock.unlock()
            try {
                ad.destroy()
            } catch (t: Throwable) {
                Log.w(TAG, "Destroy ad failed", t)
            }
        }
        if (MediationAdFactory.isDevLogsEnabled) Log.d(TAG, "(D) Core adapter loss in GAD");
        return null
    }

    fun loadAd(
        config: MediationAdConfiguration,
        callback: GoogleAdLoadCallback<*, *>
    ) {
        // Checks run in order: an applied ad, a stored error, then the floor; each failure reports
        // through the given callback only.
        lock.lock()
        if (appliedAd != null) {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled) {
                debug("(D) Skip load with ad already applied in bridge", Log.DEBUG)
            }
            callback.onFailure(RequestRegistry.internalError)
            return
        }
        loadError?.let {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled) {
                debug("(D) Skip load with error", Log.DEBUG)
            }
            callback.onFailure(it)
            return
        }
        // Example: "0.75" sets the floor to 0.75, while a missing or non-numeric value fails with
        // code 10.
        val serverFloor = config.serverParameters.getString("label")
        val parsedFloor = serverFloor.parseDouble()
        if (parsedFloor == null) {
            lock.unlock()
            if (MediationAdFactory.isDevLogsEnabled) {
                debug("(D) Skip load with invalid floor: $serverFloor", Log.DEBUG)
            }
            callback.onFailure(AdError(10, "Invalid floor: $serverFloor", "com.velvovik"))
            return
        }
        floor = parsedFloor
        loadCallback = callback
        // If a request is already in flight, an existing pendingAd is run through onAdLoadSuccess
        // with the new callback; otherwise the request's later result finds this callback.
        pendingRequest?.let {
            val pendingAd = pendingAd
            lock.unlock()
            if (pendingAd != null) {
                onAdLoadSuccess(it, pendingAd)
            }
            return
        }
        val request = try {
            MediationAdFactory.buildRequest(format)
        } catch (t: Throwable) {
            lock.unlock()
            loadCallback?.onFailure(RequestRegistry.internalError)
            return
        }
        lock.unlock()
        // Kept so that a repeated loadAd waits on this request instead of starting another.
        pendingRequest = request

        if (MediationAdFactory.isDevLogsEnabled) {
            val message = RequestRegistry.bundleToJson(config.serverParameters)
            Log.v(TAG, "(D) Load ad: $message")
        }

        try {
            val parameters = config.serverParameters.getString("parameter")
            // Any with_waterfall value other than 1 in the JSON "parameter" makes the request
            // bid-only; a missing key counts as 1, and malformed JSON is only logged.
            if (parameters != null && JSONObject(parameters).optInt("with_waterfall", 1) != 1) {
                request.setParameter("cas_mediation_bid_only", true)
            }
        } catch (t: Throwable) {
            Log.e(TAG, "Parse parameters failed", t)
        }
        // The size is applied only when one was given at construction.
        size?.let {
            request.adSize = it
        }
        if (config is MediationNativeAdConfiguration)
            RequestRegistry.applyNativeOptions(request, config)

        request.setSourceId(33)
        // This bridge is the request's callback, so results arrive through onAdLoadBegin,
        // onAdLoadSuccess and onAdLoadFailure.
        request.initAndLoadAd(this)
    }

}
