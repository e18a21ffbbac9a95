/*
 * Runs one ad request from start to finish: load() checks for a cooldown and posts startLoading,
 * which records load settings, picks a unit and adapter through prepareLoader, and hands this
 * content to a shared LoadResultHolder. The loader then calls back through onAdLoadBegin,
 * onAdLoadSuccess and onAdLoadFailure. A success either turns a bid into a content load or marks
 * the content loaded and posts AdLoadedTask after a delay. A failure sends an analytics event,
 * then either reports the unit and restarts with a cleared unit, or schedules an automatic reload
 * and dispatches onLoadFailed on the main thread. The isLoading, isLoaded, loadJob and loadMode
 * flags and the request's unit, adapter and bidResponse are shared across these steps, and their
 * order matters.
 */
package com.velvovik.internal.content

import android.content.Context
import android.util.Log
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.internal.main.AdPriorityConfig
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.main.MainAdFactory
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.internal.mediation.NullAdapter
import com.velvovik.internal.services.AdUnitFailureReport
import com.velvovik.internal.services.LoadSettingsWriter
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference

/**
 * Subclasses supply onLoaded and onLoadFailed. The request carries the format, CAS ID and selected
 * unit, which the steps below read and clear.
 */
internal abstract class AdContent(
    context: Context?,
    @JvmField val request: NativeAdRequest
) : MediationAdLoadCallback {

    /**
     * Debug output from this object is tagged with the label of the request's format.
     */
    override val logTag: String
        get() = request.format.label

    /**
     * Kept only until startLoading, which passes it to SdkSettings.initialize while needsInit is
     * set and then drops it. load() replaces it only with a non-null context.
     */
    @JvmField
    var context: Context? = context

    /**
     * Stays true until prepareLoader sees an initialized main adapter. While it is true, every
     * startLoading initializes settings and selects the loader again.
     */
    @JvmField
    var needsInit: Boolean = true

    /**
     * Set on a non-bid success and cleared only by reset(). While it is set, startLoading refuses
     * to start and scheduleReload does nothing.
     */
    @JvmField
    var isLoaded: Boolean = false

    /**
     * Set by startLoading and cleared by both a success and a failure, so a second startLoading
     * during a load is ignored.
     */
    @JvmField
    var isLoading: Boolean = false

    /**
     * Automatic reload applies only to ad-view formats, and only when the global loading mode is
     * not 5.
     */
    @JvmField
    var autoReloadEnabled: Boolean =
        request.format.isAdView && CAS.settings.loadingMode != 5

    /**
     * Multiplies the reload delay, so retries back off linearly. Error codes 1 and 7 reset it to
     * 0, and once it passes 50 no further reload is scheduled.
     */
    @JvmField
    var reloadCount = 0

    /**
     * Set by onAdLoadBegin. It is destroyed and cleared on any failure except code 8, and cleared
     * on a non-bid success.
     */
    @JvmField
    var loader: MediationAdLoader? = null

    /**
     * At most one pending task is kept: every scheduling path cancels the previous job before it
     * stores a new one.
     */
    @JvmField
    var loadJob: CASJob? = null

    // 0 manual, 1 auto, 2 retry, 3 internal reload, 5 failure callback in progress
    @JvmField
    var loadMode = 0

    /**
     * Values above 60000 act as a cooldown in load(); smaller positive values only delay the
     * loaded callback in onAdLoadSuccess.
     */
    open fun getLoadDelay(): Int {
        return SdkSettings.getLoadDelay()
    }

    /**
     * The default returns no direct unit, so prepareLoader falls back to the main unit when no
     * core unit exists.
     */
    open fun selectLoaderInfo(config: AdPriorityConfig): MediationUnitInfo? = null

    abstract fun onLoadFailed(error: AdError)
    abstract fun onLoaded(ad: MediationAd)

    final override fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader) {
        this.loader = loader
    }

    override fun onAdLoadSuccess(
        request: MediationAdUnitRequest,
        ad: MediationAd
    ) {
        // A result has arrived, so any pending retry must not fire on top of it.
        loadJob?.cancelJob()
        // A bid is not the final ad. The request is readied and the content is loaded from the bid
        // with this object as callback, so the real success or failure comes back into these same
        // methods.
        if (ad is MediationAdBid) {
            if (isDebugLogEnabled(this, 2))
                debug(this, ad.sourceName + ": Loaded bid, init load ad content", 2)
            val request = request as ContentAdRequest
            request.onRequestReady(this.request)
            val adRequest = MediationAdFactory.buildRequest(
                ad, this, request
            )
            try {
                ad.loadAdContent(
                    adRequest,
                    0.0,
                    33
                )
            } catch (e: Throwable) {
                // An exception thrown synchronously by the content load is routed as an ordinary
                // failure, so the state and the retry logic still run.
                onAdLoadFailure(adRequest, AdFetchError("Load ad content", e))
            }
            return
        }
        loader = null
        isLoaded = true
        isLoading = false
        // Null is passed as the error, so the request's failure notification also runs on success.
        notifyError(null)

        val delay = getLoadDelay()
        if (delay > 0) {
            debug(this, "Wait of loaded callback after $delay ms", 3)
        }
        // Delivered on the main thread through a weak reference, so the pending task does not keep
        // a discarded content alive during the delay.
        loadJob = CASHandler.main(
            delay,
            AdLoadedTask(WeakReference(this), ad)
        )
    }

    final override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
        debug(this, "Failed: $error", 5)
        isLoading = false
        // For code 8 the loader is kept; for any other code it is destroyed (errors during destroy
        // are only logged) and cleared.
        if (error.code != 8) {
            try {
                (loader as? MediationAd)?.destroy()
            } catch (e: Throwable) {
                debug(this, "On Destroy ad ${Log.getStackTraceString(e)}", 6)
            }
            loader = null
        }
        loadJob?.cancelJob()
        loadJob = null

        // The latency and the load mode that started this attempt go into the event. Mode 3 writes
        // "I", and mode 5 writes no field.
        val adapter = MainAdFactory.findAdapter(request.casId)
        if (adapter != null) {
            // An analytics event is sent only when the adapter exists and its services hand out a
            // task. loadMode 5 writes no load_mode field.
            val event = adapter.services.events.createTask(1)
            if (event != null) {
                event.setFormat(this.request.format)
                val writer = event.writer
                writer.name("error_code")
                writer.value(error.code)
                writer.name("latency")
                writer.value(this.request.elapsedTime)
                when (loadMode) {
                    0 -> {
                        writer.name("load_mode")
                        writer.value("M")
                    }
                    1 -> {
                        writer.name("load_mode")
                        writer.value("A")
                    }
                    2 -> {
                        writer.name("load_mode")
                        writer.value("R")
                    }
                    3 -> {
                        writer.name("load_mode")
                        writer.value("I")
                    }
                }
                CASHandler.work(event)
            }
        }

        // Non-zero reason: the failed unit is reported and the load is restarted
        val reportReason: Int = when (error.code) {
            // These codes reset the reload backoff and never report the unit.
            1, 7 -> {
                this.reloadCount = 0
                0
            }

            // The unit is detached from the request before reportLoadError runs on the posted
            // task. That task penalizes or removes the unit and restarts loading, so the app is
            // not notified here.
            2, 6 -> {
                val unit = (request as? ContentAdRequest)?.unit
                if (unit != null) {
                    val contentRequest = this.request
                    contentRequest.unit = null
                    contentRequest.adapter = null
                    contentRequest.bidResponse = null
                    val reqFormat = contentRequest.format
                    CASHandler.post {
                        reportLoadError(unit, adapter, reqFormat, error, this)
                    }
                    return
                }
                0
            }

            8, 9 -> 0

            // A timeout-style code 10 is reported with reason 4 only for units whose label starts
            // with "Core".
            10 -> if (request.unitLabel.startsWith("Core")) 4 else 0

            else -> when {
                // Any other code is reported with reason 8 when a bid response was involved, or
                // with reason 16 for an AdFetchError such as the exception caught above.
                request.bidResponse != null -> 8
                error is AdFetchError -> 16
                else -> 0
            }
        }
        // Reporting clears the unit, adapter and bid response, so the restarted startLoading runs
        // prepareLoader again and picks another unit. The return keeps the failure hidden from the
        // app.
        if (reportReason != 0) {
            val unit = (request as? ContentAdRequest)?.unit
            if (unit != null) {
                CASHandler.work(
                    AdUnitFailureReport(
                        reportReason,
                        request.casId,
                        this.request.format,
                        unit,
                        error
                    )
                )
                this.request.unit = null
                this.request.adapter = null
                this.request.bidResponse = null
                loadMode = 3
                scheduleLoad()
                return
            }
        }
        // Order matters: the reload is queued first, then the request is told, and onLoadFailed
        // runs later on the main thread.
        if (autoReloadEnabled) scheduleReload()
        notifyError(error)
        scheduleFailure(error)
    }

    open fun notifyError(error: AdError?) {
        request.notifyLoadFailure(this, error)
    }

    /**
     * Sets request.unit and request.adapter in one of four ways: the main unit, a direct unit, a
     * core unit, or the main unit after every core unit is dropped.
     */
    open fun prepareLoader(mainAdapter: MainAdAdapter) {
        val initialized = mainAdapter.isInitialized
        needsInit = !initialized
        // Before initialization, loading always goes through the main unit under the id "Main".
        if (!initialized) {
            debug(this, "Ads has not been initialized yet", 3)
            request.unit = MainAdFactory.mainUnit
            request.adapter = mainAdapter
            request.unitId = "Main"
            return
        }

        // After removeCoreUnit drops a core unit, the loop checks the first core unit again. It
        // exits only on a real adapter, or when no core unit is found.
        while (true) {
            val pool = mainAdapter.services
            val format = request.format
            // The core list for a format is built once, under the pool lock. Index i of
            // formatPrices keeps units[i] when its weight is above 0 and its label starts with
            // "Core". For example, weights [0, 1.5, 2] with units[1] "Core…" and units[2] "X" give
            // [units[1]]. An empty list is stored as well, so later calls return null without
            // rebuilding.
            val coreUnit: MediationUnitInfo? = synchronized(pool.lock) {
                val units = pool.coreUnits[format.value]
                if (units != null) {
                    units.firstOrNull()
                } else {
                    val newUnits = ArrayList<MediationUnitInfo>()
                    pool.coreUnits[format.value] = newUnits
                    val weights = pool.config.formatPrices[format.value]
                    if (weights != null && weights.isNotEmpty()) {
                        for ((index, weight) in weights.withIndex()) {
                            if (weight > 0f) {
                                val unit = pool.config.units.getOrNull(index)
                                if (unit != null && unit.label.startsWith("Core")) {
                                    newUnits.add(unit)
                                }
                            }
                        }
                        newUnits.firstOrNull()
                    } else {
                        null
                    }
                }
            }
            if (coreUnit == null) {
                val unit = selectLoaderInfo(mainAdapter.services.config)
                if (unit != null) {
                    request.unit = unit
                    request.adapter = unit.source.getAdapter(true)
                    debug(this, "Select direct ${unit.source.name} loader", 2)
                    return
                }
                request.unit = MainAdFactory.mainUnit
                request.adapter = mainAdapter
                request.unitId = "Main"
                return
            }
            val adapter = coreUnit.source.getAdapter(true)
            // NullAdapter means the source's adapter is not integrated. That unit is logged,
            // removed from the pool, and the loop tries the next one.
            if (adapter !== NullAdapter) {
                debug(this, "Select core ${coreUnit.source.name} loader", 3)
                MainAdFactory.currentCasId = request.casId
                request.unit = coreUnit
                request.adapter = adapter
                request.unitId = ""
                // The format is registered on the chosen adapter's config before loading goes
                // through that adapter.
                adapter.config.addFormat(request.format, true)
                return
            }
            val source = coreUnit.source
            debug(
                this,
                "Ads configuration requires integration of ${source.name} adapter version ${source.version}. Please contact your account manager for support.",
                5
            )
            mainAdapter.services.removeCoreUnit(request.format, coreUnit)
        }
    }

    open fun load(context: Context?, mode: Int) {
        // loadMode is 5 only while dispatchFailure runs onLoadFailed, so a load started from
        // inside that callback is refused.
        if (loadMode == 5) {
            val message =
                "Loading a new ad directly from the onAdFailedToLoad() callback is not supported. Please implement controlled retry logic to prevent continuous failed ad requests, especially in cases of poor or limited network connectivity."
            debug(this, message, 6)
            return
        }
        loadMode = mode
        val loadDelay = getLoadDelay()
        // For example, a delay of 180000 either posts a retry after 120000 ms (auto reload) or
        // reports "2 minutes" and fails with code 11. Either way nothing loads now.
        if (loadDelay > 60000) {
            if (autoReloadEnabled) {
                val delay = loadDelay - 60000
                // A retry is scheduled only if no ad is already loaded.
                if (!isLoaded) {
                    debug(this, "Wait of automatic load ad after $delay ms", 3)
                    loadJob?.cancelJob()
                    loadJob = CASHandler.post(delay, RequestRetryTask(WeakReference(this)))
                }
            } else {
                val minutes = (loadDelay - 60000) / 60000
                debug(this, "Load ad will be available in $minutes minutes", 3)
                scheduleFailure(AdError(11))
            }
            return
        }
        if (context != null) this.context = context
        debug(this, "Load ad instance [Mode $mode]", 3)
        // Loading is always posted rather than run inline, even for manual calls.
        scheduleLoad()
    }

    open fun startLoading(format: AdFormat) {
        if (isLoading || isLoaded) {
            debug(this, "Loading Ad in progress, please wait for the load response", 3)
            return
        }
        // An empty CAS ID fails with code 10 through onAdLoadFailure, so the analytics and
        // notification paths still run.
        if (request.casId.isEmpty()) {
            onAdLoadFailure(
                request,
                AdError(
                    10,
                    "The CAS ID cannot be empty. You can use `BuildConfig.APPLICATION_ID` to set CAS ID for your application or `CAS.TEST_ID` to test integration."
                )
            )
            return
        }
        loadJob?.cancelJob()
        loadJob = null

        isLoading = true

        // A changed format clears the unit, which forces the loader selection below.
        setFormat(format)
        @Suppress("NAME_SHADOWING") val format = request.format
        if (needsInit) context?.let { SdkSettings.initialize(it) }
        context = null
        // Without an application context nothing can load, so the attempt fails at once.
        if (SdkSettings.contextService.context == null) {
            onAdLoadFailure(request, AdError("Application context not found"))
            return
        }
        val adapter = MainAdFactory.getOrCreate(request.casId)
        // Settings are written and a loader is selected only on the first load or after the unit
        // was cleared by a format change or a failure report.
        if (needsInit || request.unit == null) {
            if (format.isAdView && request is MediationBannerAdRequest) {
                val adSize = request.adSize
                val adSizeId = request.adSizeId
                // Bit mask of the banner kind and the size slot
                val sizeFlags = (if (adSize.isAdaptive) 8 else if (adSize.isInline) (if (adSizeId == 3) 48 else 32) else 0) or
                    when (adSizeId) {
                        0 -> 1
                        1 -> 2
                        2 -> 4
                        else -> 0
                    }
                LoadSettingsWriter.writeBannerSettings(
                    SdkSettings.getPreferences(),
                    sizeFlags,
                    request.casId
                )
            } else {
                LoadSettingsWriter.writeFormatSettings(
                    SdkSettings.getPreferences(),
                    format.bit,
                    request.casId
                )
            }
            prepareLoader(adapter)
        }
        // This is only a warning; loading continues.
        if (adapter.initTask == null) {
            debug(SdkSettings, "Ad load was called before CAS SDK initialization started", 5)
        }
        // All ad-view formats share holder slot 0, while other formats use their own value. A
        // holder is created lazily on first use.
        val holderIndex = if (format.isAdView) 0 else format.value
        var holder = adapter.loadHolders[holderIndex]
        if (holder == null) {
            holder = LoadResultHolder()
            adapter.loadHolders[holderIndex] = holder
        }
        holder.load(this, adapter)
    }

    open fun setFormat(format: AdFormat) {
        // The cached unit belongs to the old format, so it is dropped only when the format really
        // changes.
        if (request.format != format) {
            request.unit = null
            request.unitId = ""
            request.format = format
        }
    }

    /**
     * The content holds no loaded ad any more, so a new load may start.
     */
    fun reset() {
        isLoaded = false
    }

    fun scheduleLoad() {
        // Posted through CASHandler.post, unlike scheduleFailure, which runs on the main thread.
        CASHandler.post { startLoadingRequest(this) }
    }

    fun scheduleFailure(error: AdError) {
        CASHandler.main { dispatchFailure(this, error) }
    }

    fun scheduleReload() {
        // Capped at 51 scheduled reloads until reloadCount is reset.
        if (reloadCount > 50 || isLoaded) return
        reloadCount++
        val adapter = MainAdFactory.findAdapter(request.casId)
        val reloadDelay = adapter?.config?.getIntParameter(
            "reload_delay_sec",
            6
        ) ?: 6
        // The delay is linear: with the default 6 seconds, the third reload waits 6000 × 3 = 18000
        // ms.
        val delay = (reloadDelay * 1_000) * reloadCount
        if (!isLoaded) {
            debug(this, "Wait of automatic load ad after $delay ms", 3)
            loadJob?.cancelJob()
            loadJob =
                CASHandler.post(
                    delay,
                    RequestRetryTask(WeakReference(this))
                )
        }
    }

    companion object {

        /**
         * Uses the request's current format, so setFormat leaves the cached unit in place.
         */
        private fun startLoadingRequest(content: AdContent) {
            content.startLoading(content.request.format)
        }

        private fun dispatchFailure(content: AdContent, error: AdError) {
            // Mode 5 blocks load() for the length of the app callback. An exception from the
            // callback is logged, and the mode always returns to 0.
            content.loadMode = 5
            try {
                content.onLoadFailed(error)
            } catch (e: Throwable) {
                debug(content, "On Ad Failed ${Log.getStackTraceString(e)}", 6)
            }
            content.loadMode = 0
        }

        private fun reportLoadError(
            unit: MediationUnitInfo,
            adapter: MainAdAdapter?,
            format: AdFormat,
            error: AdError,
            content: AdContent
        ) {
            // A Core unit is dropped through removeCoreUnit. Other units are penalized in both
            // the waterfall and the bidding lists, but only when their source penalty is non-zero.
            if (unit.label.startsWith("Core")) {
                adapter?.services?.removeCoreUnit(format, unit)
            } else if (adapter != null) {
                val loaderState = adapter.loaders[format.value]
                if (loaderState != null) {
                    // The source id is used as the penalty amount; an id of 0 penalizes nothing.
                    val penalty = unit.source.id
                    if (penalty != 0) {
                        loaderState.penalizeUnits(loaderState.waterfall, penalty, error)
                        loaderState.penalizeUnits(loaderState.bidding, penalty, error)
                    }
                }
            }
            // This already runs on a posted task, so loading restarts here directly in internal
            // mode 3. isLoading was cleared by the failure, so startLoading's guard passes.
            content.loadMode = 3
            content.startLoading(format)
        }
    }
}
