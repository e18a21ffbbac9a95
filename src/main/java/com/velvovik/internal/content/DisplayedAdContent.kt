/*
 * Holds one mediation ad per content object, binds it to an AdImpression that tracks its state
 * flags, and turns the ad's mediation callbacks into calls on abstract notify hooks that
 * subclasses implement. Callbacks update the impression on the calling thread, then post the
 * user-facing notification to the main thread through CASHandler.main. A new non-bid ad arriving
 * through onAdLoadSuccess replaces the current one by calling resetAd and then bindAd, and resetAd
 * destroys the old ad on the main thread. release turns auto-loading off, marks the content
 * released and clears the request, after which an expiry no longer triggers a reload.
 */
package com.velvovik.internal.content

import android.app.Activity
import android.content.Context
import android.util.Log
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.internal.content.screen.RewardedAdContent
import com.velvovik.internal.services.AdReportEvent
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.OnAdImpressionListener
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.AdError

/**
 * Base for ad content that holds one MediationAd at a time and receives its mediation callbacks,
 * handing user-facing notifications to the main thread. The SDK displays the ad itself, in a
 * banner view or on a screen.
 */
internal abstract class DisplayedAdContent(context: Context?, request: NativeAdRequest) :
    AdContent(context, request), MediationAdListener {

    final override val contextService: ContextService
        get() = SdkSettings.contextService

    /**
     * The ad bound by bindAd and cleared by resetAd; onAdLoadSuccess and handleAdExpired compare
     * incoming ads against it, so an expiry for an ad that was already replaced is ignored.
     */
    var currentAd: MediationAd? = null
    /**
     * Replaced by bindAd for every newly bound ad, carrying that ad's format, casId, elapsed time
     * and load mode.
     */
    var impression: AdImpression? = null
    var impressionListener: OnAdImpressionListener? = null
    /**
     * Set by release and cleared when auto-loading is switched back on; while it is true,
     * handleAdExpired neither resets nor reloads.
     */
    var isReleased = false
    var showJob: CASJob? = null

    final override val format: AdFormat
        get() = request.format

    /**
     * The click is recorded on the impression on the calling thread, before the notification is
     * posted to the main thread.
     */
    final override fun onAdClicked(ad: MediationAd) {
        impression?.onAdClicked(ad, this)
        CASHandler.main {
            try {
                notifyClicked(ad)
            } catch (t: Throwable) {
                debug("On Ad Clicked " + Log.getStackTraceString(t), Log.ERROR)
            }
        }
    }

    override fun onAdDismissed(ad: MediationAd) = Unit

    /**
     * Posting to the main thread makes the currentAd check, resetAd and reload in handleAdExpired
     * run on the main thread.
     */
    final override fun onAdExpired(ad: MediationAd) {
        CASHandler.main {
            try {
                handleAdExpired(ad)
            } catch (t: Throwable) {
                debug("On Ad Expired " + Log.getStackTraceString(t), Log.ERROR)
            }
        }
    }

    final override fun onAdFailedToShow(ad: MediationAd, error: AdError) {
        impression?.let {
            // The flags are overwritten with 19, whatever bits were set before, and a report is
            // queued only when the error code is 0.
            it.flags = 19
            if (error.code == 0) {
                val report = AdReportEvent(
                    128,
                    it.casId,
                    error,
                    it.format,
                    it.source.serverId,
                    it.label
                )
                CASHandler.work(report)
            }
        }

        CASHandler.main {
            notifyFailed(ad, error)
        }
    }

    /**
     * Only an impression for which applyBidResult returns true is reported; if bit 1 of its flags
     * is still clear, onAdShowed runs first so the shown state is recorded before
     * notifyImpression.
     */
    final override fun onAdImpression(ad: MediationAd) {
        // Capturing the reference means the posted lambda reports this impression even if bindAd
        // replaces the field before it runs.
        val impressionRef = impression ?: return

        if (impressionRef.applyBidResult(ad, this)) {
            if ((impressionRef.flags and 1) != 1) {
                onAdShowed(ad)
            }
            CASHandler.main {
                try {
                    notifyImpression(impressionRef)
                } catch (t: Throwable) {
                    debug("On Ad Impression " + Log.getStackTraceString(t), Log.ERROR)
                }
            }
        }
    }

    /**
     * Bid ads pass straight to the base without being bound. For other ads, a backfill ad with a
     * negative CPM never displaces a live ad with a positive CPM: with a current CPM of 2.5 and a
     * new CPM of -1.0, the base receives the current ad instead. A new CPM of 0.0 fails the check,
     * so that ad replaces the current one.
     */
    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        if (ad !is MediationAdBid) {
            val alive = currentAd
            if (alive != null && ad.costPerMille < 0.0 && alive.costPerMille > 0.0) {
                if (isDebugLogEnabled(Log.DEBUG)) {
                    debug(ad.sourceName + ": Skip back fill ad as live ad is applied", Log.DEBUG)
                }
                super.onAdLoadSuccess(request, alive)
                return
            }

            // Rebinding only a different ad keeps a repeated callback for the same ad from
            // destroying it through resetAd.
            if (currentAd != ad) {
                resetAd(false)
                bindAd(ad)
            }
        }
        super.onAdLoadSuccess(request, ad)
    }

    override fun onAdShowed(ad: MediationAd) {
        impression?.onAdShown(ad, this)
    }

    override fun onUserEarnedReward(ad: MediationAd) = Unit

    /**
     * When no usable activity exists, the failure is reported through onAdFailedToShow with error
     * 13 and the caller gets null.
     */
    final override fun requireUIContext(ad: MediationAd): Activity? {
        val activity = contextService.activityOrNull
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            onAdFailedToShow(ad, AdError(13))
            return null
        }
        return activity
    }

    /**
     * Setting the listener routes this ad's callbacks here, and rewarded content forces the
     * request format to REWARDED before the impression captures it.
     */
    fun bindAd(newAd: MediationAd) {
        currentAd = newAd
        newAd.setListener(this)
        if (this is RewardedAdContent) {
            request.format = AdFormat.REWARDED
        }
        val adRequest = request
        impression = AdImpression(
            newAd,
            adRequest.format,
            adRequest.casId,
            adRequest.elapsedTime,
            loadMode
        )
    }

    /**
     * Nothing happens when the state is unchanged. Disabling cancels any pending load job, and
     * enabling with no ad bound starts a load with reason 1.
     */
    fun setAutoLoadEnabled(active: Boolean) {
        if (autoReloadEnabled != active) {
            autoReloadEnabled = active
            // Loading again ends a release, as when a manager enables a format it had disabled.
            if (active) isReleased = false
            if (!active) {
                loadJob?.cancelJob()
                loadJob = null
            }
            if (active && currentAd == null) {
                load(null, 1)
            }
        }
    }

    open fun destroyAd(ad: MediationAd) {
        try {
            ad.destroy()
        } catch (t: Throwable) {
            debug("On Destroy ad " + Log.getStackTraceString(t), Log.ERROR)
        }
    }

    abstract fun notifyClicked(ad: MediationAd)

    /**
     * The order matters here: setAutoLoadEnabled(false) runs first to cancel the load job, and the
     * current ad is released from the impression store before resetAd clears currentAd.
     */
    open fun release() {
        setAutoLoadEnabled(false)
        isReleased = true
        request.setLoadCallback(null)
        request.unitId = ""
        request.result = null

        currentAd?.let {
            SdkSettings.impressionStore.release(it)
        }
        resetAd(false)
    }

    /**
     * An expiry for an ad other than the current one is ignored. Otherwise resetAd(true) runs,
     * followed by a reload when auto-loading is on, or by an EXPIRED failure when it is off.
     */
    fun handleAdExpired(ad: MediationAd) {
        if (currentAd == ad) {
            if (isDebugLogEnabled(Log.WARN)) {
                debug(ad.sourceName + ": Ad Expired", Log.WARN)
            }
            if (isReleased) return

            resetAd(true)
            if (autoReloadEnabled) {
                load(null, 1)
            } else scheduleFailure(AdError.EXPIRED)
        }
    }

    abstract fun notifyImpression(impression: AdImpression)

    abstract fun notifyFailed(ad: MediationAd, error: AdError)

    /**
     * currentAd is cleared before the destroy is posted, so callbacks that arrive in the meantime
     * no longer match it; smoothHide is not read in this class.
     */
    open fun resetAd(smoothHide: Boolean) {
        showJob = null
        reset()
        currentAd?.let { ad ->
            currentAd = null
            CASHandler.main { destroyAd(ad) }
        }
    }
}
