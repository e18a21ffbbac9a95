/*
 * Drives full-screen ad presentation: loading results, show requests and display lifecycle events
 * all pass through one presenter per ad request. A shared static slot marks the single presenter
 * whose ad is on screen, and most entry points check it first. showAd runs a fixed series of
 * checks before handing the ad to the mediation layer and arming a display timeout. Callbacks from
 * the displayed ad (shown, clicked, dismissed, failed) then update that slot, report to the app
 * callbacks, write analytics tasks and may trigger an automatic reload. Ads that finish loading
 * while another impression is visible are parked and restored on the next load call.
 */
package com.velvovik.internal.content.screen

import android.app.Activity
import android.content.Context
import android.util.Log
import com.velvovik.internal.dispatchAndClear
import com.velvovik.internal.content.AdFetchError
import com.velvovik.internal.content.AdImpression
import com.velvovik.internal.content.DisplayedAdContent
import com.velvovik.internal.main.MainAdFactory
import com.velvovik.internal.mediation.MediationAdUnitWrapper
import com.velvovik.internal.mediation.MediationLoader
import com.velvovik.internal.mediation.MediationSdkFactory
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.CASUtilities
import com.velvovik.sdk.base.CASEvent
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdType
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicLong

/**
 * The request passed to the superclass is always a FullscreenAdRequest, which is what lets
 * screenRequest cast it without a check.
 */
internal abstract class ScreenAdPresenter(
    context: Context?,
    casId: String,
    format: AdFormat
) : DisplayedAdContent(context, FullscreenAdRequest(format, casId)) {

    //region static
    companion object {

        /**
         * Shared by every presenter: set in showAd just before the ad is presented, and cleared in
         * onAdClosed and notifyFailed. While it points to a presenter, that presenter refuses load
         * and release calls and stores new loads as pending content.
         */
        @JvmField
        var activeScreenAd: ScreenAdPresenter? = null

        /**
         * Shared job slot, cancelled and cleared both when a show is confirmed and on every
         * resetAd.
         */
        @JvmField
        var pendingJob: CASJob? = null

        /** When an interstitial ad was closed last, in ms. */
        @JvmField
        val lastCloseTime = AtomicLong(0L)

        /**
         * Picks the highest-floor ad already cached across bidding and waterfall without starting
         * a load. Bidding units that are still loading, empty, or hold a MediationAdBid are
         * skipped; ties on floor go to the later unit. Example: bidding floors 2.0 and 3.5 give
         * 3.5; a waterfall unit at 3.5 does not replace it, one at 4.0 does.
         */
        private fun findCachedScreenAd(loader: MediationLoader): MediationScreenAd? {
            var best: MediationAdUnitWrapper? = null
            for (unit in loader.bidding.units) {
                if (unit.isLoadingState())
                    continue
                val unitAd = unit.ad
                if (unitAd == null || unitAd is MediationAdBid) continue
                if (best == null || !(best.request.floor > unit.request.floor)) {
                    best = unit
                }
            }
            // With no usable bidding unit the bar drops to -10.0, so any waterfall cached unit is
            // taken.
            val cacheMinFloor = if (best != null) best.request.floor else -10.0
            val selectedUnit = loader.waterfall.getCachedUnit()
            if (selectedUnit != null && cacheMinFloor < selectedUnit.request.floor) {
                best = selectedUnit
            }
            // The result is null when the prepared ad is not a MediationScreenAd.
            return best?.prepareAdToPresent() as? MediationScreenAd
        }

        private fun flushListeners(presenter: ScreenAdPresenter) {
            presenter.readyListeners.dispatchAndClear()
        }

        /**
         * App callback exceptions are caught and logged so they cannot break the show flow.
         */
        private fun notifyAdShown(presenter: ScreenAdPresenter, impression: AdImpression) {
            try {
                presenter.screenContentCallback?.onAdShowed(impression)
                presenter.callback?.onShown(impression)
            } catch (t: Throwable) {
                presenter.debug("On Ad Shown " + Log.getStackTraceString(t), 6)
            }
        }

        private fun dispatchDismissed(presenter: ScreenAdPresenter, ad: MediationAd) {
            presenter.onAdClosed(ad)
        }

        private fun tryShowDelayed(presenter: ScreenAdPresenter, show: Boolean) {
            presenter.showAd(show)
        }
    }
    //endregion

    @JvmField
    var pendingContent: MediationAd? = null
    /**
     * Time the last show attempt started; other presenters compare it against
     * screen_fail_after_sec in showAd.
     */
    @JvmField
    var showTimeMillis: Long = 0L
    /**
     * Set by showWithActivity; reported as "A" or "M" in show_mode and used to hide some show
     * errors from callbacks.
     */
    @JvmField
    var autoShow = false
    /**
     * Class of the foreground activity captured when the show starts.
     */
    @JvmField
    var activityClass: Class<*>? = null
    @JvmField
    var pendingActivityClass: Class<*>? = null
    @JvmField
    var savedCallback: AdCallback? = null
    /**
     * Used for load results only when no screen content callback is set.
     */
    @JvmField
    var loadListeners: CASEvent<AdLoadCallback>? = null
    /**
     * Change only through setAutoShowEnabled so the shared registry stays in step.
     */
    @JvmField
    var autoShowEnabled = false

    /**
     * Flushed from resetAd once no screen ad is active.
     */
    val readyListeners: CASEvent<Unit> = CASEvent()

    private val screenRequest: FullscreenAdRequest
        get() = request as FullscreenAdRequest

    /**
     * Stored on the request, not on the presenter; cleared after close and after each show
     * failure.
     */
    var callback: AdCallback?
        get() = screenRequest.adCallback
        set(value) {
            screenRequest.adCallback = value
        }

    val screenContentCallback
        get() = screenRequest.screenCallback

    /**
     * Ignored unless this presenter is active and the impression lacks flag 16. Dispatch is
     * delayed 100 ms on the main handler.
     */
    final override fun onAdDismissed(ad: MediationAd) {
        if (this !== activeScreenAd || impression?.hasFlag(16) == true) return

        CASHandler.main(100) { dispatchDismissed(this, ad) }
    }

    /**
     * An ad loaded during this presenter's own impression must not replace the displayed one, so
     * it is parked in pendingContent until load() restores it.
     */
    final override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        if (activeScreenAd === this) {
            pendingContent = ad
            if (isDebugLogEnabled(2))
                debug("${ad.sourceName}: Saved as pending content during impression", 2)
        } else {
            super.onAdLoadSuccess(request, ad)
        }
    }

    final override fun onAdShowed(ad: MediationAd) {
        if (activeScreenAd !== this) return

        // With no impression the show report is dropped entirely.
        val impression = impression ?: return

        // Confirmation of the show makes the shared pending job obsolete.
        pendingJob?.cancelJob()
        pendingJob = null

        // The shown callbacks and the show_mode event fire only when onAdShown accepts this ad,
        // which keeps a repeated show report from being counted twice.
        if (impression.onAdShown(ad, this)) {
            if (screenContentCallback != null || callback != null) {
                CASHandler.main { notifyAdShown(this, impression) }
            }

            // Task 9 may be null, in which case no show_mode event is sent.
            impression.services.events.createTask(9)?.apply {
                writer.name("show_mode")
                writer.value(if (this@ScreenAdPresenter.autoShow) "A" else "M")
                attach(impression, null)
                CASHandler.work(this)
            }
        }
    }

    /**
     * Reports to the screen content callback when present; otherwise walks the legacy load
     * listeners, only for interstitial or rewarded presenters.
     */
    override fun onLoaded(ad: MediationAd) {
        val contentCallback = screenContentCallback
        if (contentCallback != null) {
            val adImpression = impression
            if (adImpression != null)
                contentCallback.onAdLoaded(adImpression)
        } else {
            val loadListeners = loadListeners ?: return
            val adType = if (this is InterstitialAdContent) AdType.Interstitial
            else if (this is RewardedAdContent) AdType.Rewarded
            else return
            // The next node is read before each call, and each listener's exception is logged so
            // later listeners still run.
            var node = loadListeners.getRoot()
            while (node != null) {
                val next = node.getNext()
                try {
                    (node.getValue() as AdLoadCallback).onAdLoaded(adType)
                } catch (t: Throwable) {
                    Log.e("CAS.AI", "From event", t)
                }
                node = next
            }
        }
    }

    /**
     * Same routing as onLoaded; legacy listeners receive only the error message string.
     */
    override fun onLoadFailed(error: AdError) {
        val contentCallback = screenContentCallback
        if (contentCallback != null) {
            contentCallback.onAdFailedToLoad(screenRequest.format, error)
        } else {
            val listeners = loadListeners ?: return
            if (listeners.getRoot() == null) return
            val adType = if (this is InterstitialAdContent) AdType.Interstitial
            else if (this is RewardedAdContent) AdType.Rewarded
            else return
            val value = error.message
            var node = listeners.getRoot()
            while (node != null) {
                val next = node.getNext()
                try {
                    (node.getValue() as AdLoadCallback).onAdFailedToLoad(adType, value)
                } catch (t: Throwable) {
                    Log.e("CAS.AI", "From event", t)
                }
                node = next
            }
        }
    }

    /**
     * A no-op when the value is unchanged. Otherwise the registry queue is rotated once under its
     * lock, dropping cleared references and this presenter, then this is appended when enabling.
     * Example: [A, this, cleared] becomes [A], then [A, this].
     */
    fun setAutoShowEnabled(enable: Boolean) {
        if (enable != autoShowEnabled) {
            autoShowEnabled = enable

            debug("Set auto show enabled $enable", 3)

            val registry = SdkSettings.screenRegistry

            synchronized(registry.lock) {
                val length = registry.screens.size
                repeat(length) {
                    val ref = registry.screens.removeFirst()
                    val presenter = ref.get()
                    if (presenter != null && presenter !== this) {
                        registry.screens.add(ref)
                    }
                }
                if (enable) {
                    registry.screens.add(WeakReference<ScreenAdPresenter>(this))
                }
            }
        }
    }

    /**
     * Both callbacks are told; the content callback only when an impression exists.
     */
    final override fun notifyClicked(ad: MediationAd) {
        val adImpression = impression
        if (adImpression != null) {
            screenContentCallback?.onAdClicked(adImpression)
        }
        callback?.onClicked()
    }

    /**
     * Runs checks in order: background lock, connectivity, another visible ad, cache lookup,
     * readiness. Each failure reports through showFailed or onAdFailedToShow and returns.
     */
    @Suppress("KotlinConstantConditions")
    fun showAd(retry: Boolean) {
        val adapter = MainAdFactory.findAdapter(screenRequest.casId)
        val config = adapter?.config

        // Check if unable to present a screen ad in background
        val sessionState = SdkSettings.screenState
        // A missing parameter counts as enabled, since only an explicit false skips the check.
        if (sessionState != null && sessionState.isLocked
            && (config?.getParameter("screenad_check_app_pause") != false)
            && !CASUtilities.isForegroundProcess(SdkSettings.contextService.application)
        ) {
            // A retry waits 500 ms once with retry false, so the second attempt fails with code 13
            // instead of waiting again.
            if (retry) {
                debug("Trying to wait a little longer since the screen is still locked", 3)
                scheduleShow(500, false)
            } else {
                showFailed(AdError(13), null)
            }
            return
        }

        // Check if we have network connection
        if (!screenRequest.unitLabel.startsWith("Core")
            && (config?.getParameter("screenad_check_connection") != false)
            && !SdkSettings.network.isConnected
        ) {
            showFailed(AdError.NO_CONNECTION, null)
            return
        }

        // Check if another screen ad is being displayed
        val oldScreenAd = activeScreenAd
        val oldAd = oldScreenAd?.currentAd
        // A visible ad blocks a new show unless it has exceeded screen_fail_after_sec (default
        // 50). Example: shown at t=1000 ms with 50 s gives a limit of 51000 ms. A negative value
        // disables the timeout.
        if (oldScreenAd != null && oldAd != null) {
            // With screenad_break_impr_samef true, a visible presenter of a different format fails
            // this show with code 12 immediately.
            if (oldScreenAd !== this
                && oldScreenAd.screenRequest.format != screenRequest.format
                && config?.getParameter("screenad_break_impr_samef") == true
            ) {
                showFailed(AdError(12), null)
                return
            }

            val failAfterSeconds = MediationSdkFactory.getNetwork(oldAd.sourceId).settings()
                .getIntParameter("screen_fail_after_sec", 50)
            val now = System.currentTimeMillis()
            if (failAfterSeconds >= 0 && now >= oldScreenAd.showTimeMillis + failAfterSeconds * 1000) {
                val message = "Visible ads skipped after timeout: ${(now - oldScreenAd.showTimeMillis)}"
                // A timed-out ad of this same presenter is only logged, and the show continues.
                if (oldScreenAd === this) {
                    debug(message, 5)
                } else {
                    oldScreenAd.onAdFailedToShow(oldAd, AdError(0, message))
                }
            } else if (oldScreenAd === this) {
                debug("Ad show requested, but a screen ad is still being displayed", 5)
                return
            } else {
                showFailed(AdError(12), null)
                return
            }
        }

        // Without its own ad, an auto-reloading presenter may borrow a cached ad from its loader,
        // waiting at most screenad_show_mct ms (default 500); a negative value skips this.
        if (currentAd == null && autoReloadEnabled && config != null) {
            val loader = adapter!!.loaders[screenRequest.format.value]
            if (loader != null) {
                val maxDelay = config.getIntParameter("screenad_show_mct", 500)
                if (maxDelay >= 0) {
                    runCatching {
                        val cachedAd = CASHandler.await(maxDelay) {
                            findCachedScreenAd(loader)
                        }
                        if (cachedAd != null) {
                            bindAd(cachedAd)
                        }
                    }.onFailure {
                        debug("Find ad in global cache " + Log.getStackTraceString(it), 6)
                    }
                }
            }
        }

        val ad = currentAd
        if (ad == null) {
            // The failure code distinguishes no connection from simply no ready ad.
            if (SdkSettings.network.isConnected) {
                showFailed(AdError.NOT_READY, null)
            } else {
                showFailed(AdError.NO_CONNECTION, null)
            }
            return
        }

        // Marked active before the type and impression checks, so those failures are reported
        // through onAdFailedToShow as for an active ad.
        activeScreenAd = this

        if (ad !is MediationScreenAd) {
            onAdFailedToShow(
                ad,
                AdError(0, "${ad::class} must implement ${MediationScreenAd::class.simpleName}")
            )
            return
        }

        val showingImpression = impression
        if (showingImpression == null) {
            onAdFailedToShow(ad, AdError(0, "Invalid state, impression not created"))
            return
        }

        showTimeMillis = System.currentTimeMillis()
        if (isDebugLogEnabled(2)) {
            debug("${ad.sourceName}: Try show", 2)
        }

        // Recorded here; the pending activity class is cleared for the new show.
        activityClass = SdkSettings.contextService.activityOrNull?.javaClass
        pendingActivityClass = null

        // The listener is set before showScreen so the ad's callbacks reach this presenter; a
        // thrown exception is reported as a show failure.
        runCatching {
            ad.setListener(this)
            ad.showScreen(this)
        }.onFailure {
            onAdFailedToShow(ad, AdFetchError("Show exception", it))
            return
        }

        // Impression flag 1 skips the display timer. Otherwise, if the show is not confirmed
        // within screenad_break_dfs ms (default 4000), ScreenAdTimeoutHelper acts with code 3.
        if ((showingImpression.flags and 1) == 1)
            return

        val timeoutMillis = showingImpression.services.config
            .getIntParameter("screenad_break_dfs", 4000)
        ScreenAdTimeoutHelper.scheduleTimeout(timeoutMillis, 3, this)
    }

    /**
     * Ignored while the ad is on screen. Otherwise the callback, auto-show registration and any
     * parked pending content are released.
     */
    final override fun release() {
        if (activeScreenAd === this) {
            debug("The Destroy() call is ignored, the ad is still displayed", 3)
        } else {
            super.release()

            callback = null
            setAutoShowEnabled(false)
            runCatching {
                pendingContent?.destroy()
                pendingContent = null
            }.onFailure {
                debug("Destroy pending content " + Log.getStackTraceString(it), 6)
            }
        }
    }

    /**
     * Blocks the shared screen registry for 10000 ms from now, then clears the active slot before
     * resetAd so ready listeners can be flushed.
     */
    open fun onAdClosed(sourceAd: MediationAd) {
        val registry = SdkSettings.screenRegistry
        registry.blockedUntil = System.currentTimeMillis() + 10000L

        activeScreenAd = null
        if (isDebugLogEnabled(3))
            debug(sourceAd.sourceName + ": Closed", 3)
        resetAd(false)
        try {
            val adImpression = impression
            if (adImpression != null) {
                screenContentCallback?.onAdDismissed(adImpression)
            }
            callback?.onClosed()
        } catch (t: Throwable) {
            debug("On Ad Dismissed " + Log.getStackTraceString(t), 6)
        }
        callback = null

        // Reason code 1 is used for the automatic reload, as in notifyFailed.
        if (autoReloadEnabled) {
            load(null, 1)
        }
    }

    /**
     * False while this presenter is displaying, with no ad, with an expired ad, or while the
     * interval is 1 or more.
     */
    fun isReadyToShow(): Boolean {
        return activeScreenAd !== this && currentAd?.run {
            !isExpired && getRequiredInterval() < 1
        } ?: false
    }

    /**
     * The wait in ms before the next show may start; 0 when an ad may show now.
     */
    abstract fun getRequiredInterval(): Int

    /**
     * The job is kept in showJob; fromUser becomes the retry flag of showAd.
     */
    fun scheduleShow(ms: Int, fromUser: Boolean) {
        showJob = CASHandler.main(ms) { tryShowDelayed(this, fromUser) }
    }

    /**
     * The activity is held weakly as the SdkSettings context holder's activity. A positive
     * interval fails at once with code 11; e.g. 2500 ms logs "2 seconds" because of integer
     * division.
     */
    fun showWithActivity(activity: Activity?, autoShow: Boolean) {
        if (activity != null) {
            SdkSettings.contextService.activityHolder.ref = WeakReference(activity)
        }
        this.autoShow = autoShow
        MainAdFactory.createTask(7, screenRequest.casId)?.apply {
            setFormat(screenRequest.format)
            writer.name("show_mode")
            writer.value(if (this@ScreenAdPresenter.autoShow) "A" else "M")
            CASHandler.work(this)
        }
        val delay = getRequiredInterval()
        when {
            delay > 0 -> {
                debug("Ad will be available in ${delay / 1000} seconds", 3)
                showFailed(AdError(11), null)
            }
            else -> {
                scheduleShow(0, true)
            }
        }
    }

    /**
     * Order matters: active presenter fails with code 12, a non-expired ad is reported as loaded
     * again, parked content is restored, and only then does a real load start.
     */
    final override fun load(context: Context?, loadReason: Int) {
        when {
            activeScreenAd === this -> {
                debug("Ad load requested, but a screen ad is still being displayed. Please wait for the screen ad to be dismissed before loading a new one.", 5)
                scheduleFailure(
                    AdError(12, "Ad load requested, but a screen ad is still being displayed")
                )
            }
            currentAd?.isExpired == false -> {
                debug("Ad load requested, but an ad is already ready to be shown.", 3)
                onLoaded(currentAd!!)
            }
            pendingContent != null -> {
                val restoreAd = pendingContent!!
                pendingContent = null
                if (isDebugLogEnabled(2))
                    debug(restoreAd.sourceName + ": Restore as pending content", 2)
                onAdLoadSuccess(screenRequest, restoreAd)
            }
            else -> super.load(context, loadReason)
        }
    }

    /**
     * Revenue is reported only when the callback also implements AdPaidCallback.
     */
    final override fun notifyImpression(impression: AdImpression) {
        impressionListener?.onAdImpression(impression)
        (callback as? AdPaidCallback)?.onAdRevenuePaid(impression)
    }

    /**
     * Only the active presenter handles show failures; others return without action.
     */
    final override fun notifyFailed(ad: MediationAd, error: AdError) {
        if (this !== activeScreenAd) return
        activeScreenAd = null
        resetAd(false)
        showFailed(error, ad)
        if (autoReloadEnabled) {
            load(null, 1)
        }
    }

    /**
     * Always logs, clears the callback and, when the task is created, writes a task 8 event with
     * the error code.
     */
    fun showFailed(e: AdError, ad: MediationAd?) {
        val currentMessage = "Show Failed: $e"
        if (ad != null) {
            if (isDebugLogEnabled(6))
                debug(ad.sourceName + ": " + currentMessage, 6)
        } else {
            debug(currentMessage, 6)
        }
        // Automatic impressions do not report these errors to the callbacks
        if (!autoShow || e.code != 1 && e.code !in 11..13) {
            try {
                screenContentCallback?.onAdFailedToShow(
                    screenRequest.format, e
                )
                callback?.onShowFailed(e.message)
            } catch (t: Throwable) {
                debug("On Ad Failed To Show " + Log.getStackTraceString(t), 6)
            }
        }
        callback = null
        MainAdFactory.createTask(8, screenRequest.casId)?.apply {
            writer.name("error_code")
            writer.value(e.code)
            writer.name("show_mode")
            writer.value(if (this@ScreenAdPresenter.autoShow) "A" else "M")
            val impression = impression
            // With both an ad and an impression the event is tied to the impression; otherwise
            // only the format is set.
            if (ad != null && impression != null) {
                attach(impression, null)
            } else {
                setFormat(screenRequest.format)
            }
            CASHandler.work(this)
        }
    }

    /**
     * Also cancels the shared pending job, whichever presenter set it.
     */
    override fun resetAd(smoothHide: Boolean) {
        pendingJob?.cancelJob()
        pendingJob = null
        super.resetAd(smoothHide)
        // Ready listeners are flushed only on a reset without smooth hide while no screen ad is
        // active. The flush is posted, so it runs after the current call stack finishes.
        if (!smoothHide && activeScreenAd == null && readyListeners.getRoot() != null) {
            CASHandler.post { flushListeners(this) }
        }
    }
}
