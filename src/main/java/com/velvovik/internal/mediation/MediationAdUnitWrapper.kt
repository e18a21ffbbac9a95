/*
 * Tracks one mediation unit's load lifecycle for a content request, receiving loader callbacks and
 * passing each outcome to a weakly held MediationUnitHandler. It keeps a numeric status in which
 * values of 10 and above count as loading, the loaded ad and the last error. It also stores a
 * penalty end time on the request, which shouldSkipLoad checks before another load. Failures go
 * through applyErrorPenalty, which picks a back-off from the error code and grows it for repeated
 * failures; success clears it. prepareAdToPresent hands the ad out and keeps single ads attached
 * until they are no longer in use.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.internal.services.SdkSettings
import com.velvovik.internal.services.AdUnitFailureReport
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationInternalEvents
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.api.MediationInternalEventUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationSingleAd
import com.velvovik.mediation.core.MediationSingleAdBase
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.internal.content.AdFetchError
import com.velvovik.internal.WeakRefHolder
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import java.lang.ref.WeakReference

/**
 * data describes the network unit; request carries the floor, the penalty end time and the job
 * that is cancelled or rescheduled around loads.
 */
internal open class MediationAdUnitWrapper(
    @JvmField val data: MediationUnitInfo,
    @JvmField val request: ContentAdRequest
) : MediationInternalEventUnit, MediationAdLoadCallback {

    @JvmField
    var loader: MediationAdLoader? = null

    @JvmField
    var ad: MediationAd? = null
    @JvmField
    var error: AdError? = null

    /**
     * Held weakly, so the wrapper does not keep its handler alive; when the handler is gone,
     * results are logged and dropped.
     */
    @JvmField
    val responseHandlerRef = WeakRefHolder<MediationUnitHandler>(null)

    /**
     * -1 means not yet computed; applyErrorPenalty sets it from floor_penalty_sec and grows it,
     * and success resets it.
     */
    @JvmField
    var penaltySec = -1 // In SEC
    /**
     * Starts at 1; toggleIgnoreMode names 2 and 16, and isLoadingState treats 10 and above as
     * loading.
     */
    @JvmField
    var status = 1

    final override val logTag: String
        get() {
            val responseHandler = responseHandlerRef.ref?.get()
            return (responseHandler?.logTag ?: "Unlinked") + " > " + data.identifier
        }

    final override fun getStatus(): Int = status

    /**
     * Requires a non-loading status and an ad whose isExpired is false, so a null ad gives false.
     */
    override fun isAdCached(): Boolean {
        return !isLoadingState() && ad?.isExpired == false
    }

    final override fun getNetworkInfo(): MediationInfo {
        return data
    }

    final override fun getVersionInfo(): String {
        return data.source.getAdapter(true).adapterVersion
    }

    final override fun getError(): AdError? {
        return error
    }

    final override fun getCostPerMille(): Double {
        return request.floor
    }

    override fun getRevenuePrecision(): Int {
        return 2
    }

    /**
     * Falls back to the configured source when no ad is loaded.
     */
    fun getSourceId(): Int {
        return ad?.sourceId ?: data.source.id
    }

    fun setSourceId(value: Int) {
        ad?.sourceId = value
    }

    final override fun getSourceName(): String {
        return ad?.sourceName ?: data.source.name
    }

    fun setSourceName(value: String) {
        // Source name is not overridden
    }

    fun setCostPerMille(costPerMille: Double) {
        request.floor = costPerMille
    }

    /**
     * Re-enabling also clears the penalty end time, so the next shouldSkipLoad does not wait out
     * an old penalty.
     */
    final override fun toggleIgnoreMode() {
        // 16 - ignored, 2 - not available
        if (status == 16) {
            status = 2
            request.penaltyEndTime = 0
        } else {
            status = 16
        }
    }

    open fun destroy() {
        destroyAd()
    }

    final override fun onAdLoadBegin(request: MediationAdUnitRequest, adLoader: MediationAdLoader) {
        this.loader = adLoader
        // Resets the expired flag on single-ad loaders at the start of each load.
        if (adLoader is MediationSingleAdBase) {
            adLoader.internalAdExpired = false
        }

        // With status 10 the request job is cancelled and reposted after floor_timeout seconds,
        // default 10, which is 10,000 ms; cancelling first leaves only one pending timeout.
        if (status == 10) {
            val loadingTimeout = data.source.settings().getIntParameter("floor_timeout", 10) * 1000
            val job = this.request
            job.cancelJob()
            CASHandler.post(loadingTimeout, job)
        }
    }

    final override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
        // An error with code 8 keeps the loaded ad; any other code destroys it before the penalty
        // is applied.
        if (error.code != 8) {
            destroyAd()
        }
        applyErrorPenalty(error, false)
        val responseHandler = responseHandlerRef.ref?.get()
        if (responseHandler == null) {
            debug("Response Handler not set", Log.WARN)
            return
        }
        responseHandler.onUnitResult(this, false)
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        // Passing null clears the error and the penalty end time and puts the status back to 2
        // unless it is 16.
        applyErrorPenalty(null, false)
        // When the loader reports this wrapper itself as the ad, the field stays null, so ad only
        // ever holds a separate object.
        this.ad = if (ad === this) null else ad
        penaltySec = -1
        val responseHandler = responseHandlerRef.ref?.get()
        if (responseHandler == null) {
            debug("Response Handler not set", Log.WARN)
            return
        }
        responseHandler.onUnitResult(this, true)
    }

    open fun destroyAd() {
        ad?.let {
            val isBidding = it is MediationAdBid
            if (isDebugLogEnabled(Log.VERBOSE)) debug(
                it.sourceName + ": Destroy " + (if (isBidding) "Bid" else "Ad"),
                Log.VERBOSE
            )
            // The field is cleared before destroy, so a destroy that throws still leaves no
            // reference; the exception is logged, not rethrown.
            ad = null
            try {
                it.destroy()
            } catch (e: Throwable) {
                debug("On Destroy ad " + Log.getStackTraceString(e), Log.ERROR)
            }
        }
        // Status 2, no error and a cancelled job follow even when there was no ad.
        status = 2
        error = null
        request.cancelJob()
    }

    open fun prepareAdToPresent(): MediationAd? {
        val adValue = ad
        if (adValue != null && isDebugLogEnabled(Log.VERBOSE)) {
            debug(adValue.sourceName + ": Prepare Ad to present", Log.VERBOSE)
        }
        // A single ad stays attached with status 11, which shouldSkipLoad later checks for use;
        // any other ad is handed over and the unit returns to status 2.
        if (adValue is MediationSingleAd) {
            status = 11
        } else {
            ad = null
            status = 2
        }
        error = null
        request.bidResponse = null
        return adValue
    }

    open fun getFloorPenaltyTimeSec(): Int {
        return data.source.settings().getIntParameter("floor_penalty_sec", 30)
    }

    fun isLoadingState(): Boolean {
        return status >= 10
    }

    /**
     * Skips while a single ad is still in use, while any other loading status is set, or while the
     * penalty end time lies in the future; a single ad that is no longer in use is destroyed and
     * the load is allowed. For example, a penalty ending 4,000 ms from now skips the load, while 0
     * means no penalty.
     */
    fun shouldSkipLoad(): Boolean {
        if (status == 11) {
            val busyAd = ad as? MediationSingleAd
            if (busyAd?.isInstanceInUse == true) {
                // Single Ad is still in use
                if (isDebugLogEnabled(Log.VERBOSE)) debug(
                    busyAd.sourceName + ": Skipped as Single Ad in use",
                    Log.VERBOSE
                )
                return true
            } else {
                destroyAd()
            }
        } else if (isLoadingState()) {
            return true
        } else {
            val penaltyEndTime = request.penaltyEndTime
            if (penaltyEndTime != 0L) {
                val restTime = penaltyEndTime - System.currentTimeMillis()
                if (restTime > 0) {
                    debug("Skipped with penalty $restTime ms", Log.VERBOSE)
                    return true
                }
            }
        }
        return false
    }

    fun applyErrorPenalty(error: AdError?, isSingleAd: Boolean) {
        this.error = error

        // Leave The Disabled source to disabled
        if (status != 16) {
            status = 2
        }

        // A null error is the success path, which resets the penalty and its growth.
        if (error == null) {
            request.penaltyEndTime = 0
            penaltySec = -1
            return
        }

        // Codes 2, 6 and 10 wait ten minutes and 9 waits 10 seconds; 8 waits ten minutes under a
        // strict policy and 10 seconds otherwise; 1 sets no penalty.
        val endTime: Long = when (error.code) {
            1 -> 0L // No penalty

            10 -> {
                // Code 10 also schedules a failure report through CASHandler.work.
                CASHandler.work(
                    AdUnitFailureReport(
                        4,
                        request.casId,
                        request.format,
                        data,
                        error
                    )
                )
                System.currentTimeMillis() + 10 * 60_000
            }

            2,
            6 -> System.currentTimeMillis() + 10 * 60_000

            8 ->
                System.currentTimeMillis() + if (SdkSettings.penaltyPolicy.isStrict()) 10 * 60_000 else 10_000

            9 ->
                System.currentTimeMillis() + 10_000

            else ->
                if (isSingleAd || error is AdFetchError) {
                    // Single ads and AdFetchError failures wait ten minutes.
                    System.currentTimeMillis() + 10 * 60_000
                } else {
                    // For any other failure the wait grows by a third each time: with the default
                    // of 30 s the waits are 30, 40, 53, 70 s and so on, the stored value is capped
                    // at 500, and a setting of 0 means no penalty.
                    if (penaltySec == -1) {
                        penaltySec = getFloorPenaltyTimeSec()
                    }
                    if (penaltySec == 0) 0L
                    else {
                        val currentSec = penaltySec
                        penaltySec += penaltySec / 3
                        if (penaltySec > 500) {
                            penaltySec = 500
                        }
                        currentSec.toLong() * 1000 + System.currentTimeMillis()
                    }
                }
        }
        // The end time lives on the request, where shouldSkipLoad reads it.
        request.penaltyEndTime = endTime
    }

    companion object {
        /** The test suite's view of unit changes; event 1 is a bidding unit, 2 a waterfall unit. */
        @JvmField
        var eventHandlerRef: WeakReference<MediationInternalEvents.Handler>? = null
    }
}
