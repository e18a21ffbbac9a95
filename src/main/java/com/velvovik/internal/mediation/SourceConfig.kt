package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.content.MediationRequestBase
import com.velvovik.internal.content.NetworkUnitIterator
import com.velvovik.internal.main.AdPriorityConfig
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.api.MediationInitAdCallback
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.debug
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError

/**
 * The configuration of one adapter, and the request of its initialization: the adapter reports
 * to it once, and it answers every request that waited for the initialization.
 */
internal open class SourceConfig(
    @JvmField val adapter: MediationAdapterBase
) : MediationRequestBase(""), MediationInitAdRequest {

    @JvmField
    var adapterId: Int = 33

    @JvmField
    var appId: String = ""

    @JvmField
    var formatMask: Int = 0

    @Volatile
    @JvmField
    var initState: Int = 1

    @JvmField
    var error: AdError? = null

    override val logTag: String
        get() {
            val network = if (adapterId == 33) "Main"
            else "${MediationSdkFactory.getNetwork(adapterId).name}Adapter"

            val init = if (initState == 10) " > Initialization"
            else ""
            return "$network$init"
        }

    override fun getParameter(key: String): Any? {
        return super.getParameter(key) ?: serverParameter(key) ?: unit?.getParameter(key)
    }

    fun resolveAppId(appConfig: AdPriorityConfig?, appParams: MediationUnitInfo?) {
        if (appConfig != null) this.appConfig = appConfig
        if (unit == null) {
            // Params are only set once; later calls keep the first value.
            unit = appParams ?: NetworkUnitIterator(appConfig, adapterId).nextUnit
        }
        if (appId.isEmpty()) {
            // Some adapters take the app id from a specific field; any of them that yields null
            // falls back to the generic "appid" parameter and then to an empty string.
            appId = when (adapterId) {
                0 -> appConfig?.primaryId
                1 -> getStrParameter("ApplicationID")
                4 -> getStrParameter("GameID")
                5 -> appConfig?.secondaryId
                10 -> getStrParameter("AccountID")
                28 -> getStrParameter("publisherId")
                else -> null
            } ?: getStrParameter("appid") ?: ""
        }
    }

    fun addFormat(format: AdFormat, ignoreHybrid: Boolean) {
        // Adding a format already in the mask is a no-op.
        if ((formatMask and format.bit) == format.bit) return
        if (!ignoreHybrid
            && getIntParameter(
                "hybrid_flow",
                when (adapterId) {
                    // These adapters default "hybrid_flow" to 1, so unless ignoreHybrid is set or
                    // the parameter is overridden to another value, the format is not added.
                    0, 1, 3, 19, 24, 27, 10, 11, 14, 15 -> 1

                    else -> 0
                }
            ) == 1
        ) {
            return
        }

        formatMask = formatMask or format.bit
    }

    /** Server settings of the network, from the configuration's adapters list. */
    @JvmField
    var extras: MutableMap<String, Any?>? = null

    @JvmField
    val lock = Any()

    @JvmField
    var appConfig: AdPriorityConfig? = null

    /** The network's publisher id: as set by a bid request, else the "publisherId" parameter. */
    var publisherId: String? = null
        get() = field ?: getStrParameter("publisherId")

    private val waiting = ArrayList<MediationInitAdCallback>()

    private var initCasId = ""

    /** A value of the network's server settings; merged keys are lower case. */
    private fun serverParameter(key: String): Any? = synchronized(lock) {
        extras?.let { it[key] ?: it[key.lowercase()] }
    }

    fun supportMediation(format: AdFormat): Boolean = (formatMask and format.bit) == format.bit

    /**
     * Joins a request to the adapter's initialization. Gives this config when the initialization
     * has to start (the caller sets its parameters and calls initialize()), or null when the
     * request was answered at once or waits for an initialization already running. A failure with
     * a configuration error (10) is final; other failures start again.
     */
    fun createInitializer(casId: String, request: MediationInitAdCallback?): SourceConfig? {
        synchronized(lock) {
            when (initState) {
                10 -> {
                    if (request != null) waiting.add(request)
                    return null
                }
                2 -> {
                    if (request != null) CASHandler.post { request.onInitAdSuccess() }
                    (adapter as? MainAdAdapter)?.dispatchInitialized()
                    return null
                }
                3 -> {
                    val error = error
                    if (error != null && error.code == 10) {
                        if (request != null) CASHandler.post { request.onInitAdFailure(error) }
                        (adapter as? MainAdAdapter)?.dispatchInitialized()
                        return null
                    }
                }
            }
            if (request != null) waiting.add(request)
            initCasId = casId
            initState = 10
            error = null
            return this
        }
    }

    /**
     * Runs the adapter's initAds: on the main thread for a network adapter, where the network
     * SDKs expect it, and in place for the Main adapter, which loads the configuration itself.
     * The "init_timeout" parameter (seconds, 30 by default) bounds the wait for the answer.
     */
    fun initialize() {
        timestamp = System.currentTimeMillis()
        debug("Initialization for '$initCasId' started", Log.DEBUG)
        val task = Runnable {
            adapter.setInitRequest(this)
            cancelJob()
            CASHandler.post(getIntParameter("init_timeout", 30) * 1000, this)
            try {
                adapter.initAds(this)
            } catch (e: Throwable) {
                onFailure(AdError(0, "Initialize exception: $e"))
            }
        }
        if (adapterId == 33) task.run() else CASHandler.main(task)
    }

    override val appID: String
        get() = appId

    override val configurations: List<MediationInfo>
        get() = NetworkUnitIterator(appConfig, adapterId).asSequence().toList()

    override val isDebugLogsEnabled: Boolean
        get() = SdkSettings.isDebugEnabled

    override fun requireAppID(): String? {
        if (appId.isEmpty()) {
            onFailure(AdError(10, "App Id is empty. Please contact support with CAS ID for assistance."))
            return null
        }
        return appId
    }

    override fun onSuccess() {
        cancelJob()
        val callbacks = synchronized(lock) {
            if (initState != 10) return
            initState = 2
            adapter.setInitialized(true)
            ArrayList(waiting).also { waiting.clear() }
        }
        debug("Initialized [$elapsedTime ms]", Log.DEBUG)
        for (callback in callbacks) {
            CASHandler.post { callback.onInitAdSuccess() }
        }
    }

    override fun onFailure(error: AdError) {
        val callbacks = synchronized(lock) {
            if (initState != 10) return
            initState = 3
            this.error = error
            ArrayList(waiting).also { waiting.clear() }
        }
        super.onFailure(error)
        for (callback in callbacks) {
            CASHandler.post { callback.onInitAdFailure(error) }
        }
    }
}
