/*
 * Runs the initialization of one CAS id in three hops. initAds posts the fetch to the IO handler,
 * loadConfiguration posts the parsed JSON through CASHandler.post, and applyConfiguration ends in
 * initAdapters, whose last answer calls finishInit. Both failInit and finishInit call
 * dispatchInitialized, which tells the queued init listeners only once the base config reaches
 * state 2 or 3 and a manager is set. Applying a configuration writes process-wide values in
 * SdkSettings and MainAdFactory, replaces services and fills loaders. The five loadAd overrides
 * read loaders by format value.
 */
package com.velvovik.internal.main

import android.util.Log
import com.velvovik.internal.content.LoadResultHolder
import com.velvovik.internal.http.HttpRequests
import com.velvovik.internal.http.withUserAgent
import com.velvovik.internal.mediation.MediationLoader
import com.velvovik.internal.mediation.MediationNetwork
import com.velvovik.internal.mediation.MediationSdkFactory
import com.velvovik.internal.mediation.NullAdapter
import com.velvovik.internal.mediation.buildUnits
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.api.MediationInitAdCallback
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.debug
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import java.net.URLEncoder
import okhttp3.Request
import org.json.JSONObject

/**
 * The adapter of a CAS id's own mediation. Its initialization loads the configuration of the CAS
 * id from the configuration service, registers the adapters of its networks, builds the loaders
 * of each format and initializes the adapters; its loads go through those loaders.
 */
internal class MainAdAdapter(@JvmField val casId: String) : MediationAdapterBase() {

    @Volatile
    @JvmField
    var services = CasServices(casId, AdPriorityConfig(JSONObject()))

    /**
     * While this is null, dispatchInitialized returns without telling any listener, and they stay
     * queued.
     */
    @JvmField
    var manager: MediationManager? = null

    /**
     * dispatchInitialized copies this list and clears it, so a listener is told at most once per
     * queued entry.
     */
    @JvmField
    var initListeners: ArrayList<InitializationListener>? = null

    /** The initialization request once the initialization has started. */
    @JvmField
    var initTask: Any? = null

    /** Load results by slot: 0 for the view formats, the format value for the others. */
    @JvmField
    val loadHolders = arrayOfNulls<LoadResultHolder>(AdFormat.values().size)

    /**
     * One loader per format value, filled by applyConfiguration; a null entry makes loaderFor fail
     * the request.
     */
    @JvmField
    val loaders = arrayOfNulls<MediationLoader>(AdFormat.values().size)

    /**
     * The adapter version and the SDK version are the same value here.
     */
    override fun getSDKVersion(): String = CAS.getSDKVersion()

    override fun getAdapterVersion(): String = CAS.getSDKVersion()

    override val logTag: String
        get() = config.logTag

    /**
     * initTask is set before the fetch is posted, so it is already set while the fetch runs on the
     * IO handler.
     */
    override fun initAds(request: MediationInitAdRequest) {
        initTask = request
        CASHandler.postIO { loadConfiguration(request) }
    }

    /**
     * Runs on the IO handler. It fetches the configuration JSON of casId and posts it to
     * applyConfiguration, or fails the initialization.
     */
    private fun loadConfiguration(request: MediationInitAdRequest) {
        val endpoint = SdkSettings.configEndpoint
        // With no endpoint there is nothing to fetch, so the initialization fails with code 10.
        if (endpoint.isEmpty()) {
            failInit(request, AdError(10, "The configuration service is not set"))
            return
        }
        // trimEnd removes every trailing slash, so the path gets exactly one; endpoint "cfg//" and
        // id "a b" give "cfg/a+b".
        val url = endpoint.trimEnd('/') + "/" + URLEncoder.encode(casId, "UTF-8")
        val json: JSONObject
        try {
            // use closes the response on every path, including the early return on an HTTP error.
            HttpRequests.execute(Request.Builder().url(url).withUserAgent(), this).use { response ->
                val body = HttpRequests.readBody(response) ?: ""
                // An empty body counts as an empty object; a body that is not JSON throws and
                // reaches the catch below as error 9.
                val answer = if (body.isEmpty()) JSONObject() else JSONObject(body)
                if (!response.isSuccessful) {
                    // The server's "error" and "code" are used when present. A 503 with an empty
                    // body gives code 10 and "HTTP 503".
                    val message = answer.optString("error").ifEmpty { "HTTP ${response.code}" }
                    failInit(request, AdError(answer.optInt("code", 10), message))
                    return
                }
                // json is assigned only on the success path and every other path returns first,
                // which lets the val be read after the try.
                json = answer
            }
        } catch (e: Throwable) {
            // Network errors, unreadable bodies and malformed JSON all end here as error 9.
            debug("Load configuration failed: $e", Log.WARN)
            failInit(request, AdError(9, "Configuration not loaded: $e"))
            return
        }
        // The configuration is applied through CASHandler.post rather than on the IO thread.
        CASHandler.post { applyConfiguration(json, request) }
    }

    /**
     * Parses the JSON, resolves and configures the networks' adapters and copies remote parameters
     * into shared settings. It then swaps in new services, builds each format's loader and
     * initializes the adapters last. The loaders are set before initAdapters, so they exist
     * whenever finishInit reports success.
     */
    private fun applyConfiguration(json: JSONObject, request: MediationInitAdRequest) {
        val config = try {
            // If the parser throws, the initialization fails with code 10.
            AdPriorityConfig(json)
        } catch (e: Throwable) {
            failInit(request, AdError(10, "Invalid configuration: $e"))
            return
        }
        debug("Configuration loaded: ${config.units.size} units", Log.DEBUG)

        // Every network of the configuration is resolved to its adapter, or to NullAdapter when
        // its adapter is not in the build.
        val networks = LinkedHashSet<MediationNetwork>()
        // The networks named by units come first; LinkedHashSet keeps that order and drops
        // duplicates.
        config.units.mapTo(networks) { it.source }
        val adapterConfigs = json.optJSONArray("adapters")
        if (adapterConfigs != null) {
            for (i in 0 until adapterConfigs.length()) {
                val entry = adapterConfigs.optJSONObject(i) ?: continue
                // An entry without an "id" passes -1 to getNetwork.
                val network = MediationSdkFactory.getNetwork(entry.optInt("id", -1))
                // A missing "version" keeps the network's current version.
                network.version = entry.optString("version", network.version)
                networks.add(network)
            }
        }
        val adapters = LinkedHashSet<MediationAdapterBase>()
        for (network in networks) {
            val adapter = network.getAdapter(true)
            val resolved = if (adapter === NullAdapter) "NullAdapter" else adapter.javaClass.name
            debug("Network ${network.name} (${network.id}) -> $resolved", Log.DEBUG)
            // A NullAdapter is logged but never initialized. The set keeps one entry per adapter
            // even when several networks share it.
            if (adapter !== NullAdapter) adapters.add(adapter)
        }
        // Receives the raw "adapters" array, which is null when the JSON has none.
        MediationSdkFactory.configureAdapters(adapterConfigs)

        // These fields are shared by every CAS id, so the configuration applied last wins. A
        // missing load_delay keeps the current value, while missing launcher_check or shared_mrec
        // count as enabled.
        SdkSettings.loadDelay = config.getIntParameter("load_delay", SdkSettings.loadDelay)
        // isEnabled accepts true or a number whose integer part is 1; the string "true" leaves the
        // flag off.
        SdkSettings.penaltyPolicy.strict = config.isEnabled("strict_penalty")
        SdkSettings.launcherCheck = config.getIntParameter("launcher_check", 1) == 1
        SdkSettings.consentSettings.setRegulation(config.getParameter("regulation")?.toString())
        SdkSettings.consentSettings.requestMode = config.getIntParameter("consent_request_mode", 0)
        SdkSettings.geoInfo.countryCode = config.countryCode
        SdkSettings.deviceInfo.publisherId = config.getParameter("publisher_id")?.toString()
        SdkSettings.isFallbackEnabled = config.isEnabled("fallback")
        MainAdFactory.sharedMrecUnit = config.getIntParameter("shared_mrec", 1) == 1
        MainAdFactory.mrecAsBanner = config.isEnabled("mrec_as_banner")

        // Services are replaced before the consent manager is told, so it receives the new
        // configuration and its events.
        val pool = CasServices(casId, config)
        services = pool
        SdkSettings.consentManager.onServicesReady(pool)

        // A format whose build throws gets a null loader; the other formats still build, and loads
        // of that format fail in loaderFor.
        for (format in AdFormat.values()) {
            loaders[format.value] = try {
                // The price array is null when the configuration has no prices for the format.
                buildUnits(format, casId, config, config.formatPrices[format.value])
            } catch (e: Throwable) {
                debug("${format.label} units not built: ${Log.getStackTraceString(e)}", Log.ERROR)
                null
            }
        }

        initAdapters(adapters, config, request)
    }

    /** Initializes each adapter; the Main initialization succeeds once every one has answered. */
    private fun initAdapters(
        adapters: Collection<MediationAdapterBase>,
        config: AdPriorityConfig,
        request: MediationInitAdRequest
    ) {
        // With no adapters nothing would ever answer, so success is reported at once.
        if (adapters.isEmpty()) {
            finishInit(request)
            return
        }
        // left counts the answers still due, and a failure counts as an answer. With three
        // adapters, finishInit runs on the third answer whatever its outcome, so one failing
        // network does not fail the Main initialization.
        var left = adapters.size
        for (adapter in adapters) {
            val callback = object : MediationInitAdCallback {
                override fun onInitAdSuccess() = answered()

                override fun onInitAdFailure(error: AdError) {
                    debug(adapter, "Initialization failed: $error", Log.WARN)
                    answered()
                }

                private fun answered() {
                    if (--left == 0) finishInit(request)
                }
            }
            // The app id is resolved from the configuration before the initializer is created.
            adapter.config.resolveAppId(config, null)
            adapter.config.createInitializer(casId, callback)?.initialize()
        }
    }

    /**
     * The request gets its result before the listeners are dispatched, here and in finishInit.
     */
    private fun failInit(request: MediationInitAdRequest, error: AdError) {
        request.onFailure(error)
        dispatchInitialized()
    }

    private fun finishInit(request: MediationInitAdRequest) {
        request.onSuccess()
        dispatchInitialized()
    }

    /** Tells the waiting init listeners the result of the initialization, once. */
    fun dispatchInitialized() {
        // Any state other than 2 or 3 returns early and leaves the listeners queued for a later
        // call.
        val state = config.initState
        if (state != 2 && state != 3) return
        // Once initialised the default consent flow is shown, unless the app disabled it.
        SdkSettings.consentManager.presentAutomatically()
        val manager = manager ?: return
        // The copy is dispatched and the shared list cleared, so a repeated call finds it empty
        // and returns.
        val listeners = initListeners?.let { list -> ArrayList(list).also { list.clear() } }
        if (listeners.isNullOrEmpty()) return
        val error = config.error
        // State 2, or a null error, gives a success configuration with the services' country. Its
        // GDPR flag is true only when GDPR applies and the consent result code is 0. Otherwise the
        // error's message and code are reported, with no country.
        val result = if (state == 2 || error == null) {
            InitialConfiguration(
                null, manager, services.config.countryCode,
                SdkSettings.consentSettings.isAppliesGDPR && SdkSettings.consentSettings.resultCode == 0, 0
            )
        } else {
            InitialConfiguration(error.message, manager, null, false, error.code)
        }
        // Listeners run through CASHandler.main; one that throws is logged and the rest still run.
        CASHandler.main {
            for (listener in listeners) {
                try {
                    listener.onCASInitialized(result)
                } catch (e: Throwable) {
                    debug("Init listener failed ${Log.getStackTraceString(e)}", Log.ERROR)
                }
            }
        }
    }

    /**
     * A missing loader fails the request with code 10 at once and returns null to the caller.
     */
    private fun loaderFor(request: MediationAdUnitRequest): MediationAdLoader? {
        val loader = loaders[request.format.value]
        if (loader == null) {
            request.onFailure(AdError(10, "No ${request.format.label} units in the configuration"))
        }
        return loader
    }

    /**
     * All five formats share one lookup by format value.
     */
    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? = loaderFor(request)

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? = loaderFor(request)

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? = loaderFor(request)

    override fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader? = loaderFor(request)

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? = loaderFor(request)
}
