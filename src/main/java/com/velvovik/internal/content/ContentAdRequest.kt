/*
 * Runs one ad request for a single format through a mediation adapter, either to load ad content
 * or to collect bidding signals. It first resolves the adapter and a unit id, then initializes the
 * adapter, and onInitAdSuccess continues with whichever flow still has a live callback. Both
 * callbacks are held weakly, and the signal callback takes precedence when success, failure or
 * init results are routed. Loading goes from loadAdContent to startLoad, which builds a loader
 * that may continue on the UI thread, and it ends in finishLoad or onFailure. When the load
 * callback is gone, both of those report to a per-format LoadResultHolder instead. A settings map
 * guarded by settingsLock is copied into adapter initializers and into the extras of loaded ads.
 */
package com.velvovik.internal.content

import android.content.ActivityNotFoundException
import android.util.Log
import com.velvovik.internal.WeakRefHolder
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.internal.http.TrackingRequest
import com.velvovik.internal.http.withUserAgent
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.main.MainAdFactory
import com.velvovik.internal.mediation.AdapterStubs
import com.velvovik.internal.mediation.MediationSdkFactory
import com.velvovik.internal.mediation.SourceConfig
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.api.MediationAdSignalCallback
import com.velvovik.mediation.api.MediationInitAdCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdLoaderUI
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import java.lang.ref.WeakReference
import okhttp3.Request
import org.json.JSONException

/**
 * Abstract base for format-specific requests. The forBannerAd, forNativeAd and forScreenAd casts
 * assume the concrete subclass also implements the matching request interface; if it does not,
 * they throw ClassCastException.
 */
internal abstract class ContentAdRequest(
    format: AdFormat,
    casId: String
) : MediationRequestBase(casId),
    MediationAdUnitRequest,
    MediationInitAdCallback,
    MediationAdSignalRequest,
    MediationMutableAdUnitRequest,
    MediationAdContentRequest {

    /**
     * Mutable because findUnitIdParameter switches it to NATIVE when a native unit key is
     * configured for another format, which changes the loader that createLoader later dispatches
     * to.
     */
    final override var format: AdFormat = format

    /**
     * Weak references keep the request from holding callers alive. A null get() is treated as a
     * lost callback by startLoad, loadAdContent, onFailure and finishLoad.
     */
    val loadCallbackRef = WeakRefHolder<MediationAdLoadCallback>(null)
    val signalCallbackRef = WeakRefHolder<MediationAdSignalCallback>(null)

    /**
     * Cached adapter. resolveAdapter fills it lazily from the unit's source, and setSourceId
     * replaces it.
     */
    var adapter: MediationAdapterBase? = null

    /**
     * Wall-clock end of the penalty of the unit this request belongs to; 0 means none.
     */
    @JvmField
    var penaltyEndTime: Long = 0

    /**
     * The load slot this request was started through; cleared when its content is released.
     */
    @JvmField
    var result: LoadResultHolder? = null

    /**
     * Empty means not yet resolved. shouldRequest and findUnitIdParameter fill it in, while
     * startLoad and loadAdUi do nothing while it is still empty.
     */
    final override var unitId: String = ""
    /**
     * Used by finishLoad as the fallback costPerMille when the ad reports none.
     */
    final override var floor: Double = 0.0
    /**
     * When non-null, createLoader skips the init* agent path, and finishLoad assigns
     * revenuePrecision 1 instead of 2.
     */
    final override var bidResponse: String? = null

    // The base class finalizer is disabled for requests.
    protected fun finalize() {}

    final override fun forBannerAd(): MediationBannerAdRequest {
        return this as MediationBannerAdRequest
    }

    final override fun forNativeAd(): MediationNativeAdRequest {
        return this as MediationNativeAdRequest
    }

    final override fun forScreenAd(): MediationScreenAdRequest {
        return this as MediationScreenAdRequest
    }

    /**
     * The cached unitId is returned only for the key "id". Other keys are read as "<format
     * field>_<key>" parameters, so with field F and key "id" the name is "F_id". For an MREC view
     * lookup while the MREC unit is not shared, the name becomes "F_idmrec".
     */
    final override fun getUnitId(key: String, required: Boolean, format4View: Boolean): String? {
        if (unitId.isNotEmpty() && key == "id") {
            return unitId
        }
        val prefix = this.format.field

        var field = prefix + "_" + key
        if (format4View && !MainAdFactory.sharedMrecUnit &&
            this.format === AdFormat.MEDIUM_RECTANGLE
        ) {
            field += "mrec"
        }
        val unitId = getStrParameter(field)
        // Missing and empty values count alike. The required flag only decides whether a failure
        // is reported, and null is returned either way.
        if (unitId.isNullOrEmpty()) {
            if (required) {
                reportMissingUnitId(key)
            }
            return null
        }
        return unitId
    }

    /**
     * Source id 33 binds the request to MainAdFactory's main unit and adapter and fixes unitId to
     * "Core" without any parameter lookup.
     */
    final override fun setSourceId(value: Int) {
        if (value == 33) {
            unit = MainAdFactory.mainUnit
            adapter = MainAdFactory.findAdapter(casId)
            unitId = "Core"
            return
        }

        // If the current adapter already has this id, nothing changes, so the unit and adapter are
        // kept. The unitId is kept in both branches.
        if (adapter?.config?.adapterId == value)
            return

        unit = null
        adapter = MediationSdkFactory.getNetwork(value).getAdapter(true)
    }

    final override val logTag: String
        get() {
            // The load callback's own tag takes priority over the format and adapter label.
            val debugTag = getLoadCallback()?.logTag
            if (debugTag != null) {
                return debugTag
            }
            return format.label + " > " + (adapter?.logTag ?: "(Adapter not set)")
        }

    final override fun getParameter(key: String): Any? {
        // Parameters of the unit override those of the base request.
        unit?.getParameter(key)?.let {
            return it
        }

        return super.getParameter(key)
    }

    @Throws(JSONException::class)
    fun createLoader(adapter: MediationAdapterBase): MediationAdLoader? {
        if (adapter is MediationAdapter) {
            val info = unit
            if (bidResponse == null && info != null) {
                try {
                    val agent = when (format.value) {
                        0, 6 -> {
                            val size = (this as MediationBannerAdRequest).adSize
                            adapter.initBanner(info, size)
                        }

                        1 -> adapter.initInterstitial(info)
                        2 -> adapter.initRewarded(info)
                        5 -> adapter.initBanner(info, AdSize.MEDIUM_RECTANGLE)
                        else -> null
                    }
                    if (agent != null) return agent
                } catch (e: NotImplementedError) {
                } catch (e: Throwable) {
                    debug("(Obsolete) Create agent failed ${Log.getStackTraceString(e)}", Log.DEBUG)
                }
            }
        }

        // Each format value is cast to its request interface. An unknown value reports code 10
        // through onFailure and returns null, so startLoad stops after onAdLoadBegin.
        return when (format.value) {
            0, 5, 6 -> adapter.loadAd(this as MediationBannerAdRequest)
            1 -> adapter.loadAd(this as MediationInterstitialAdRequest)
            2 -> adapter.loadAd(this as MediationRewardedAdRequest)
            3 -> adapter.loadAd(this as MediationAppOpenAdRequest)
            4 -> adapter.loadAd(this as MediationNativeAdRequest)
            else -> {
                reportFormatNotImplemented()
                null
            }
        }
    }

    fun reportFormatNotImplemented() {
        onFailure(AdError(10, "Format not implemented"))
    }

    fun reportMissingUnitId(key: String) {
        // Units whose label ends in "Bid" get a different message that does not name the key.
        val message = if (unitLabel.endsWith("Bid")) {
            format.label + " Unit for Bidding Ad not supported"
        } else {
            "Required " + format.label + " Unit Id not set for key '" + key + "'"
        }
        onFailure(AdError(10, message))
    }

    /**
     * The default accepts every request; subclasses may narrow it.
     */
    open fun isCompatible(request: ContentAdRequest): Boolean {
        return true
    }

    abstract fun onRequestReady(request: ContentAdRequest)

    /**
     * Initialization ends in onInitAdSuccess, which loads content only when no signal callback is
     * still set.
     */
    final override fun initAndLoadAd(callback: MediationAdLoadCallback) {
        setLoadCallback(callback)
        initAdapter()
    }

    fun getLoadCallback(): MediationAdLoadCallback? {
        return loadCallbackRef.ref?.get()
    }

    /**
     * The signal callback set here makes onInitAdSuccess collect signals instead of loading
     * content.
     */
    final override fun initAndCollectSignals(callback: MediationAdSignalCallback) {
        setSignalCallback(callback)
        initAdapter()
    }

    /**
     * Returns without any callback when resolveAdapter or shouldRequest has already reported a
     * failure, or when createInitializer returns null. The unit is written into the config only if
     * the config has none, so an existing unit is not replaced. Settings are copied under the lock
     * before initialize(), and any throwable is reported as a fetch error.
     */
    fun initAdapter() {
        val adapter = resolveAdapter() ?: return
        if (!shouldRequest(adapter.config)) return
        try {
            val initConfig = adapter.config.createInitializer(casId, this) ?: return
            if (adapter.config.unit == null) {
                adapter.config.unit = unit
            }
            synchronized(settingsLock) {
                settingsMap?.let {
                    for ((key, value) in it) {
                        initConfig.setParameter(key, value)
                    }
                }
            }
            initConfig.initialize()
        } catch (e: Throwable) {
            onFailure(AdFetchError("Initialize adapter exception", e))
        }
    }

    fun resolveAdapter(): MediationAdapterBase? {
        adapter?.let {
            return it
        }
        // Without a cached adapter, the unit's source supplies one. A missing unit or source
        // reports a fetch error, and the notSupported stub reports code 7.
        val base = unit?.source?.getAdapter(true)
        if (base == null) {
            onFailure(AdFetchError("Not set required info to load ad", Error()))
            return null
        }
        if (base === AdapterStubs.notSupported) {
            onFailure(AdError(7))
            return null
        }
        adapter = base
        return base
    }

    final override fun loadAd(callback: MediationAdLoadCallback) {
        setLoadCallback(callback)
        loadAdContent()
    }

    /**
     * A null argument clears the reference entirely instead of wrapping null.
     */
    fun setSignalCallback(callback: MediationAdSignalCallback?) {
        signalCallbackRef.ref = if (callback != null) {
            WeakReference(callback)
        } else null
    }

    fun setLoadCallback(callback: MediationAdLoadCallback?) {
        loadCallbackRef.ref = if (callback != null) {
            WeakReference(callback)
        } else null
    }

    /**
     * Defers to restartLoad when a MainAdAdapter serves an AdContent that still needs
     * initialization. Otherwise it computes a default "in_ui_load" mask per adapter id, which the
     * adapter config can override. The load runs on the main thread only when the format's bit is
     * set in the result. For example, adapter id 2 with a non-view format gets mask = format.bit,
     * so the load runs on the UI thread, while a view format gets 0 and goes to the IO handler.
     */
    final override fun loadAdContent() {
        val callback = getLoadCallback()
        if (callback == null) {
            debug("Callback lost due loading process", Log.ERROR)
            notifyLoadFailure(null, null)
            return
        }

        val adapter = resolveAdapter() ?: return
        if (!shouldRequest(adapter.config)) return

        if (adapter is MainAdAdapter && callback is AdContent && callback.needsInit) {
            callback.debug("Restart load process after Main adapter initialized", Log.VERBOSE)
            CASHandler.post {
                restartLoad(callback, adapter, this@ContentAdRequest)
            }
            return
        }

        val loadTask = Runnable {
            loadSourceAd(this@ContentAdRequest)
        }
        val mask = run {
            val config = adapter.config
            val bit = format.bit
            when (config.adapterId) {
                0 -> if (format != AdFormat.NATIVE) bit else 0
                2, 26 -> if (!format.isAdView) bit else 0
                10 -> bit
                28 -> if (format != AdFormat.NATIVE) bit else 0
                else -> 0
            }
        }
        if ((adapter.config.getIntParameter("in_ui_load", mask) and format.bit)
            == format.bit
        ) {
            CASHandler.main(loadTask)
        } else {
            CASHandler.postIO(loadTask)
        }
    }

    /**
     * Every ad view format shares slot 0, and other formats use their format value as the index.
     * The holder is created on first use, and the method returns silently when no main adapter
     * exists for casId.
     */
    fun notifyLoadFailure(content: AdContent?, error: AdError?) {
        val holder = MainAdFactory.findAdapter(casId) ?: return
        val i = if (format.isAdView) 0 else format.value
        var result = holder.loadHolders[i]
        if (result == null) {
            result = LoadResultHolder()
            holder.loadHolders[i] = result
        }
        result.update(this@ContentAdRequest, error, content)
    }

    /**
     * Returns quietly when no unit id was resolved. A lost callback is reported to the result
     * holder instead of through onFailure.
     */
    fun startLoad(agent: MediationAgent?) {
        if (unitId.isEmpty()) return

        if (getLoadCallback() == null) {
            debug("Callback lost due loading process", Log.ERROR)
            notifyLoadFailure(null, null)
            return
        }
        val adapter = resolveAdapter() ?: return

        if (isDebugLogEnabled(Log.DEBUG)) {
            val sb = StringBuilder()
            sb.append("Load Ad [").append(unitId)
            sb.append("; ").append("\$" + SdkSettings.priceFormat.format(floor))
            sb.append("; ").append(if (CASHandler.isMainThread) "UI" else "BG")
            sb.append("; ")
            if (bidResponse == null) {
                sb.append("")
            } else {
                sb.append(bidResponse!!.take(40).replace("\n", "") + "...")
            }
            sb.append(']')
            debug(sb.toString(), Log.DEBUG)
        }

        // The start time is reset here, so elapsedTime measures time from this load start.
        timestamp = System.currentTimeMillis()
        // An agent passed in skips createLoader. A missing Activity maps to code 0, and any other
        // throwable maps to a fetch error.
        val loader: MediationAdLoader? = try {
            agent ?: createLoader(adapter)
        } catch (e: ActivityNotFoundException) {
            onFailure(AdError(0, "Required context (Activity) not found"))
            return
        } catch (e: Throwable) {
            onFailure(AdFetchError("Adapter loader exception", e))
            return
        }

        // The callback learns about the loader even when it is null, and the method returns
        // afterward.
        getLoadCallback()?.onAdLoadBegin(this, loader)

        if (loader == null) return

        // One loader may implement several of these interfaces. Its work part runs synchronously
        // here, and its UI part is then posted to the main thread.
        if (loader is MediationAd) {
            applyAdSource(loader)
        }
        if (loader is MediationAdLoaderWork) {
            try {
                loader.loadAd(this@ContentAdRequest)
            } catch (e: ActivityNotFoundException) {
                onFailure(AdError(0, "Required context (Activity) not found"))
                return
            } catch (e: Throwable) {
                onFailure(AdFetchError("Loader Work exception", e))
                return
            }
        }

        if (loader is MediationAdLoaderUI) {
            CASHandler.main {
                loadAdUi(this@ContentAdRequest, loader)
            }
        }
    }

    /**
     * Fills in the ad's unit id if it is empty, and replaces source id 33 with the unit's source
     * id or, when there is no unit, with the adapter id.
     */
    fun applyAdSource(ad: MediationAd) {
        if (ad.unitId.isEmpty()) {
            ad.unitId = unitId
        }

        if (ad.sourceId == 33) {
            val info = unit
            if (info != null) {
                ad.sourceId = info.source.id
            } else {
                adapter?.let {
                    ad.sourceId = it.config.adapterId
                }
            }
        }
    }

    /**
     * The "in_ui_signals" default is 1 only for adapter id 10. A value of 1 runs collection on the
     * main thread, and any other value posts it to CASHandler.
     */
    final override fun collectSignals(callback: MediationAdSignalCallback) {
        setSignalCallback(callback)

        val adapter = this.resolveAdapter() ?: return

        val task = Runnable {
            collectSignalsTask(this, adapter, callback)
        }

        val config = adapter.config
        if (config.getIntParameter("in_ui_signals", if (config.adapterId == 10) 1 else 0) == 1) {
            CASHandler.main(task)
        } else {
            CASHandler.post(task)
        }
    }

    /**
     * The signal callback wins over loading. If it was collected or cleared, this falls back to
     * loading content.
     */
    final override fun onInitAdSuccess() {
        val signalCallback = signalCallbackRef.ref?.get()
        if (signalCallback != null) {
            collectSignals(signalCallback)
        } else {
            loadAdContent()
        }
    }

    final override fun onInitAdFailure(error: AdError) {
        onFailure(error)
    }

    /**
     * In the signal path, the callback is cleared before it is invoked, so a second failure cannot
     * deliver twice. Exceptions thrown by the callback are only logged.
     */
    final override fun onFailure(error: AdError) {
        val cb = signalCallbackRef.ref?.get()
        if (cb != null) {
            super.onFailure(error)
            setSignalCallback(null)
            try {
                cb.onSignalAdFailure(error)
            } catch (e: Throwable) {
                debug("Signal failure ${Log.getStackTraceString(e)}", Log.ERROR)
            }
            return
        }

        super.onFailure(error)
        val callback = getLoadCallback()
        // After the load callback is gone, the failure goes to the per-format result holder, which
        // gets no error object.
        if (callback == null) {
            debug("Ad load failure after request completed", Log.ERROR)
            notifyLoadFailure(null, null)
            return
        }

        // Code 8 is the only code that keeps the load callback, so a later result can still reach
        // it.
        if (error.code != 8) {
            setLoadCallback(null)
        }

        // The loss notice is sent only when the URL no longer contains the literal
        // "${AUCTION_LOSS}" macro.
        findParameter("cas_loss_url")?.let {
            val url = it.toString()
            if (!url.contains("\${AUCTION_LOSS}")) {
                debug("Loss notice on load content failed", Log.VERBOSE)
                Request.Builder()
                    .url(url)
                    .withUserAgent()
                    .let { builder -> TrackingRequest(builder, this) }
                    .run()
            }
        }

        try {
            var loadError = error
            // Code 10 failures from units whose source id is not 33 and whose label does not start
            // with "Core" are reworded to name the source's server id.
            unit?.let {
                if (loadError.code == 10 &&
                    it.source.id != 33 &&
                    !it.label.startsWith("Core")
                ) {
                    val serverId = it.source.serverId
                    loadError = AdError(
                        10,
                        "Invalid configuration $serverId: ${error.message}" +
                                " Please contact support with CAS ID for assistance."
                    )
                }
            }
            callback.onAdLoadFailure(this, loadError)
        } catch (e: Throwable) {
            debug("Load failure ${Log.getStackTraceString(e)}", Log.ERROR)
        }
    }

    final override fun onSuccess(signalsData: String) {
        // Stops the signal timeout that requestSignals scheduled, then clears the callback before
        // invoking it.
        cancelJob()
        val callback = signalCallbackRef.ref?.get()
        if (callback != null) {
            setSignalCallback(null)

            if (isDebugLogEnabled(Log.DEBUG)) {
                debug("Signals [" + elapsedTime + " ms]: " + signalsData.replace('\n', ' '), Log.DEBUG)
            }
            try {
                callback.onSignalAdSuccess(signalsData)
            } catch (e: Throwable) {
                debug(("Signal success " + Log.getStackTraceString(e)), Log.ERROR)
            }
        } else {
            debug("Collect signals success but callback is lost", Log.WARN)
        }
    }

    fun createContentRequest(): NativeAdRequest {
        // The new request receives this request's identity, pricing and settings. The settings
        // map is shared by reference, not copied.
        return MainAdFactory.createRequest(casId, format).apply {
            // This runs on the new request, with this request as the argument, before any of the
            // fields below are copied.
            onRequestReady(this@ContentAdRequest)
            unitId = this@ContentAdRequest.unitId
            unit = this@ContentAdRequest.unit
            adapter = this@ContentAdRequest.adapter
            bidResponse = this@ContentAdRequest.bidResponse
            floor = this@ContentAdRequest.floor
            synchronized(this@ContentAdRequest.settingsLock) {
                settingsMap = this@ContentAdRequest.settingsMap
            }
        }
    }

    /**
     * When the load callback is lost, the loaded ad is destroyed and the result holder is
     * notified. The log is raised to an error only when a unit id had been resolved.
     */
    fun finishLoad(ad: MediationAd, request: MediationAdUnitRequest?) {
        cancelJob()

        applyAdSource(ad)

        val callback = getLoadCallback()

        if (callback == null) {
            val canWarn = unitId != ""
            var logLevel = Log.DEBUG
            val warn = if (canWarn) {
                logLevel = Log.ERROR
                "The ad content has been loaded, but the ad instance has been lost." +
                        " Please make sure that destroy() is called for each created ad instance."
            } else {
                "The request was successful, but the loader has already been destroyed."
            }
            if (isDebugLogEnabled(logLevel)) {
                debug(ad.sourceName + ": " + warn, logLevel)
            }
            try {
                ad.destroy()
            } catch (e: Throwable) {
                debug("On Destroy ad ${Log.getStackTraceString(e)}", Log.ERROR)
            }
            notifyLoadFailure(null, null)
            return
        }

        // A bid creative id fills creativeId only if the ad has none.
        findParameter("cas_bid_crid")?.let {
            if (it is String && ad.creativeId == null) {
                ad.creativeId = it
            }
        }

        // Settings go into existing extras. An ad that has no extras and is not a bid gets new
        // extras with a copy of the settings, labelled "Lost" when the ad's source differs from
        // the unit's source.
        synchronized(settingsLock) {
            if (!settingsMap.isNullOrEmpty()) {
                ad.extras?.let {
                    for ((key, value) in settingsMap!!) {
                        it.setParameter(key, value)
                    }
                }
            }

            unit?.let { info ->
                if (ad.extras == null && ad !is MediationAdBid) {
                    val extras = if (settingsMap.isNullOrEmpty()) {
                        null
                    } else HashMap(settingsMap!!)

                    if (info.source.id == ad.sourceId) {
                        ad.extras = MediationExtras(extras, info.label, "cas", info.source)
                    } else {
                        val source = MediationSdkFactory.getNetwork(ad.sourceId)
                        ad.extras = MediationExtras(extras, "Lost", "cas", source)
                    }
                }
            }
        }

        // For example, with floor 1.5, no bid response, an ad cost of 0 and a precision of 1, the
        // cost becomes 1.5 and the precision 2. Bids and ads with precision 0 keep their values.
        if (ad.costPerMille == 0.0 && ad.revenuePrecision != 0 && ad !is MediationAdBid) {
            ad.costPerMille = floor
            ad.revenuePrecision = if (bidResponse == null) 2 else 1
        }

        if (isDebugLogEnabled(Log.DEBUG)) {
            // A negative elapsed time is logged as "After timeout".
            val signalTime = elapsedTime
            debug(
                ad.sourceName + ": " + (if (ad is MediationAdBid) "Bid " else "Content loaded ") +
                        "\$" + SdkSettings.priceFormat.format(ad.costPerMille) + " [" + (
                        if (signalTime < 0) "After timeout" else "$signalTime ms") + "]",
                Log.DEBUG
            )
        }

        // Cleared before success is delivered, so later failures find no callback. A null request
        // is replaced by this request.
        setLoadCallback(null)
        callback.onAdLoadSuccess(request ?: this, ad)
    }

    /**
     * Adapter ids 2, 7, 13, 26, 31 and 33 need no parameter and take unitLabel as the id. Other
     * ids try a network-specific key before "id". For example, adapter id 1 tries "PlacementID"
     * and then "id", and if neither is found it reports the key 'PlacementID' as missing.
     */
    fun shouldRequest(config: SourceConfig): Boolean {
        if (unitId.isNotEmpty()) {
            return true
        }
        val sourceId = config.adapterId
        val defaultKey = when (sourceId) {
            2, 7, 13, 26, 31, 33 -> null
            else -> "id"
        }
        if (defaultKey == null) {
            unitId = unitLabel
            return true
        }
        val networkKey = when (sourceId) {
            0 -> "AdUnit"
            1, 4 -> "PlacementID"
            5 -> "zoneID"
            10 -> "PlacementID"
            else -> null
        }
        if (networkKey != null && findUnitIdParameter(config, networkKey)) {
            return true
        }
        if (findUnitIdParameter(config, defaultKey)) {
            return true
        }
        reportMissingUnitId(networkKey ?: defaultKey)
        return false
    }

    /**
     * For a non-native format, "<field>_<native field>_<key>" is checked first, along with
     * "<field>_<native field>id" for view formats when the key is "id". A match switches the
     * format to NATIVE. Otherwise "<field>_<key>" is read, with "mrec" appended when the MREC unit
     * is not shared and "uniq_mrec" equals 1 (its default is 1 for the listed adapter ids).
     */
    fun findUnitIdParameter(sourceConfig: SourceConfig, key: String): Boolean {
        var nativeKey: Any? = null
        if (format !== AdFormat.NATIVE) {
            val prefix: String = format.field + "_" + AdFormat.NATIVE.field
            nativeKey = getParameter(prefix + "_" + key)
            if (nativeKey == null && format.isAdView && key == "id") {
                nativeKey = getParameter(prefix + key)
            }
            if (nativeKey != null) {
                format = AdFormat.NATIVE
            }
        }
        if (nativeKey == null) {
            val fieldRatio = if ((!MainAdFactory.sharedMrecUnit &&
                        format === AdFormat.MEDIUM_RECTANGLE)
            ) {
                val uniqMrec = when (sourceConfig.adapterId) {
                    1, 5, 11, 14, 16, 24, 19, 20, 27, 28, 29 -> 1
                    else -> 0
                }
                if (sourceConfig.getIntParameter("uniq_mrec", uniqMrec) == 1) "mrec" else ""
            } else ""
            nativeKey = getParameter(format.field + "_" + key + fieldRatio)
        }
        // Any non-null value is accepted and stored as its toString().
        if (nativeKey != null) {
            unitId = nativeKey.toString()
            return true
        }
        return false
    }

    companion object {

        /**
         * The catch-all makes sure any throwable from startLoad still reaches the callback as a
         * fetch error.
         */
        fun loadSourceAd(request: ContentAdRequest) {
            try {
                request.startLoad(null)
            } catch (e: Throwable) {
                request.onFailure(AdFetchError("Load source ad failed", e))
            }
        }

        fun loadAdUi(request: ContentAdRequest, loader: MediationAdLoader) {
            try {
                // The unit id is checked again on the main thread before the UI load starts.
                if (request.unitId.isNotEmpty()) {
                    (loader as MediationAdLoaderUI).loadAdUI(request)
                }
            } catch (e: ActivityNotFoundException) {
                request.onFailure(AdError(0, "Required context (Activity) not found"))
            } catch (e: Throwable) {
                request.onFailure(AdFetchError("Loader UI exception", e))
            }
        }

        fun collectSignalsTask(
            request: ContentAdRequest,
            adapter: MediationAdapterBase,
            callback: MediationAdSignalCallback
        ) {
            // Sets the callback again on the executing thread before the request starts.
            request.setSignalCallback(callback)
            requestSignals(request, adapter, callback)
        }

        private fun requestSignals(
            request: ContentAdRequest,
            adapter: MediationAdapterBase,
            callback: MediationAdSignalCallback
        ) {
            // Resets the start time so elapsedTime in onSuccess measures only signal collection.
            request.timestamp = System.currentTimeMillis()

            if (request.isDebugLogEnabled(Log.DEBUG)) {
                request.debug(
                    "Collect signals [" + request.unitId + "; " +
                            (if (CASHandler.isMainThread) "UI" else "BG") + ']',
                    Log.DEBUG
                )
            }

            try {
                adapter.collectSignals(request)

                // A callback that is still set means the adapter has not answered yet. The request
                // then schedules itself after "signal_timeout" seconds, so the default of 3 gives
                // 3000 ms, and cancelJob first drops any earlier schedule.
                if (request.signalCallbackRef.ref?.get() != null) {
                    val time = adapter.config.getIntParameter("signal_timeout", 3) * 1000
                    request.cancelJob()
                    CASHandler.post(time, request)
                }
            } catch (e: ActivityNotFoundException) {
                request.onFailure(AdError(0, "Required context (Activity) not found"))
            } catch (e: Throwable) {
                request.onFailure(AdFetchError("Collect signals exception", e))
            }
        }

        /**
         * Prepares the content's loader with the main adapter, then rebinds the load callback and
         * runs initAdapter again, so loading resumes through onInitAdSuccess.
         */
        fun restartLoad(
            ad: MediationAdLoadCallback,
            adapter: MediationAdapterBase,
            request: ContentAdRequest
        ) {
            (ad as AdContent).prepareLoader(adapter as MainAdAdapter)
            request.setLoadCallback(ad)
            request.initAdapter()
        }
    }

}
