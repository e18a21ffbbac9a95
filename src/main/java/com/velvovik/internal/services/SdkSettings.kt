package com.velvovik.internal.services

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import android.telephony.TelephonyManager
import android.view.Window
import com.velvovik.internal.JsonWriter
import android.preference.PreferenceManager
import com.velvovik.internal.consent.ConsentManager
import com.velvovik.internal.consent.IabConsentReader
import com.velvovik.internal.content.screen.ScreenAdRegistry
import com.velvovik.mediation.MediationTargeting
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.android.CAS
import java.text.NumberFormat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * The global state of the SDK: the application context, test mode, HTTP client, network state,
 * and the settings that the remote configuration sets for every manager.
 */
internal object SdkSettings : DebugUnit {

    override val logTag: String
        get() = "CAS"

    /** 0 not initialized, 1 initialized, 4 a secondary process where nothing starts. */
    @Volatile
    @JvmField
    var initStatus = 0

    val isReady: Boolean
        get() = initStatus == 1

    /** Bit 1: the consent flow is shown in place instead of through its own task. */
    @JvmField
    var flags = 0

    @JvmField
    var frameworkName: String? = null

    @JvmField
    val mediationExtras: MutableMap<String, String> = HashMap()

    /** With fallback on, a format with no priced unit still gets a loader for the LastPage unit. */
    @JvmField
    var isFallbackEnabled = false

    @JvmField
    var installTime = 0L

    @Volatile
    @JvmField
    var isTestMode = false

    val isDebugEnabled: Boolean
        get() = CAS.settings.debugMode

    /**
     * The base URL of the configuration service, to which the CAS id is appended: the mediation
     * extra "cas_config_url" (CAS.buildManager().withMediationExtras(...)).
     */
    val configEndpoint: String
        get() = mediationExtras["cas_config_url"] ?: ""

    @JvmField
    val contextService = ActivityTracker()

    val window: Window?
        get() = contextService.activityOrNull?.window

    @JvmField
    val consentManager = ConsentManager()

    /** The IAB values of the app's consent platform, kept up to date from the preferences. */
    @JvmField
    val iabConsent = IabConsentReader()

    @JvmField
    val consentSettings = ConsentSettings(iabConsent)

    @JvmField
    val testSettings = TestSettings()

    @JvmField
    val screenRegistry = ScreenAdRegistry()

    /** The screen lock, once the SDK has a context. */
    var screenState: ScreenState? = null
        private set

    @JvmField
    val impressionStore = ImpressionStore()

    /** Count of impressions in this session. */
    @Volatile
    @JvmField
    var impressionDepth = 0

    /** Revenue of this session's impressions, in micros. */
    @Volatile
    @JvmField
    var totalRevenueMicros = 0L

    @JvmField
    val penaltyPolicy = PenaltyPolicy()

    @JvmField
    val imageLoader = ImageLoader()

    @JvmField
    val adChoicesHandler = AdChoicesHandler()

    val targeting: MediationTargeting
        get() = CAS.targetingOptions

    /** Whether a show checks for an app restarted from the launcher while its ad is shown. */
    @JvmField
    var launcherCheck = true

    @JvmField
    val network = NetworkState()

    @JvmField
    val deviceInfo = DeviceInfo()

    @JvmField
    val geoInfo = GeoInfo()

    /** The app's own id of the user, for bidders when no device id is known. */
    val fallbackUserId: String?
        get() = CAS.targetingOptions.userID

    /**
     * US locale, so the decimal separator is always a dot. For example, 0.5 gives "0.50", 1.23456
     * gives "1.2346", and grouping is on, so 1234.5 gives "1,234.50".
     */
    @JvmField
    val priceFormat: NumberFormat = NumberFormat.getNumberInstance(Locale.US).apply {
        maximumFractionDigits = 4
        minimumFractionDigits = 2
    }

    /**
     * Built on first use and shared by every request of the SDK. It allows 10 s to connect and 10
     * s per read.
     */
    val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * The delay of a loaded callback in ms, from the remote configuration. Over 60000 it blocks
     * loading, and the excess is the wait.
     */
    @JvmField
    var loadDelay = 0

    /** Interval between interstitial shows in ms that applies whatever the app sets. */
    @JvmField
    var defaultInterval = 0

    private val postponed = ArrayList<Runnable>()

    fun initialize(context: Context) {
        // attach runs on every call, even after initialization, before the status check.
        contextService.attach(context)
        if (initStatus != 0) return
        synchronized(this) {
            // Checked again under the lock, so two threads cannot both initialize.
            if (initStatus != 0) return
            // Without an application the status stays 0, and a later call tries again.
            val app = contextService.applicationOrNull ?: return
            // 0 when the package info cannot be read.
            installTime = try {
                app.packageManager.getPackageInfo(app.packageName, 0).firstInstallTime
            } catch (e: Throwable) {
                0L
            }
            network.register(app)
            screenState = ScreenState(app)
            screenRegistry.register(app)
            val defaults = PreferenceManager.getDefaultSharedPreferences(app)
            // The listener is registered before the stored keys are read, so a change in between
            // is not lost.
            defaults.registerOnSharedPreferenceChangeListener(iabConsent)
            // The values the app's consent platform stored earlier are read once here.
            for (key in defaults.all.keys) iabConsent.onSharedPreferenceChanged(defaults, key)
            // The stored answer comes from the SDK's private file, not from the default
            // preferences where the CMP writes.
            consentSettings.load(getPreferences())
            // Set last, so isReady turns true only after every step above has run.
            initStatus = 1
        }
    }

    fun applyTestMode(enabled: Boolean) {
        if (isTestMode != enabled) {
            isTestMode = enabled
            debug("Test ad mode ${if (enabled) "enabled" else "disabled"}", Log.DEBUG)
        }
    }

    /**
     * The SDK's own private file, apart from the app's default preferences.
     */
    fun getPreferences(): SharedPreferences =
        contextService.getContext().getSharedPreferences("com.velvovik.sdk", Context.MODE_PRIVATE)

    /**
     * For example, 3000 delays a loaded callback by 3 s, and 65000 blocks loading for a wait of
     * 5000 ms.
     */
    fun getLoadDelay(): Int = loadDelay

    fun getDefaultInterval(): Int = defaultInterval

    fun isLauncherCheckEnabled(): Boolean = launcherCheck

    /**
     * While the device is offline a load task is held back and given true; it is posted again
     * once the network returns.
     */
    @JvmStatic
    fun shouldPostpone(task: Runnable): Boolean {
        // While online, the task is never held. The flag is read without the lock.
        if (network.isConnected) return false
        synchronized(postponed) {
            // A task postponed twice is kept once.
            if (!postponed.contains(task)) postponed.add(task)
        }
        return true
    }

    internal fun resumePostponed() {
        val tasks = synchronized(postponed) {
            // The list is copied and cleared under the lock, and the tasks are posted outside it.
            // A task that is postponed again goes into the fresh list.
            ArrayList(postponed).also { postponed.clear() }
        }
        if (tasks.isNotEmpty()) debug("Resume ${tasks.size} postponed tasks", Log.DEBUG)
        // Posted to the CAS handler rather than run on the network callback's thread.
        tasks.forEach { CASHandler.post(it) }
    }

    /** Runs the block; a throw is logged with the message and gives null. */
    inline fun <T> debugError(message: String, block: () -> T): T? {
        return try {
            block()
        } catch (e: Throwable) {
            // Logged at ERROR, which is written even outside debug mode.
            debug("$message: ${Log.getStackTraceString(e)}", Log.ERROR)
            null
        }
    }

    @JvmStatic
    fun onThreadError(error: Throwable, threadName: String) {
        // Logged at ERROR, so it is written even without debug mode.
        debug("Uncaught error in thread $threadName: ${Log.getStackTraceString(error)}", Log.ERROR)
    }
}

/** The device's connection, followed through the connectivity callbacks. */
internal class NetworkState : ConnectivityManager.NetworkCallback() {

    /**
     * Starts true, so nothing is postponed before register reads the real state.
     */
    @Volatile
    @JvmField
    var isConnected = true

    private var manager: ConnectivityManager? = null

    fun register(context: Context) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        manager = cm
        // Read from the active network at once, so the flag is right before the first callback
        // arrives.
        isConnected = connectionType() != 0
        try {
            // If this fails, the flag keeps its first reading for the rest of the session.
            cm.registerDefaultNetworkCallback(this)
        } catch (e: Throwable) {
            debug(SdkSettings, "Network callback not registered: $e", Log.WARN)
        }
    }

    /** 0 none, 1 ethernet, 2 wifi, 3 cellular, as OpenRTB counts them at their base. */
    fun connectionType(): Int {
        // Before register there is no manager, so the result is a guess from the flag: wifi when
        // connected.
        val cm = manager ?: return if (isConnected) 2 else 0
        // No active network, or no capabilities for it, counts as none.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return 0
        return when {
            // Checked in this order, so a network with several transports reports the first that
            // matches. An unknown transport counts as wifi.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 1
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 2
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 3
            else -> 2
        }
    }

    override fun onAvailable(network: Network) {
        isConnected = true
        // A returning network resumes the load tasks that were held back.
        SdkSettings.resumePostponed()
    }

    override fun onLost(network: Network) {
        // Load tasks that check shouldPostpone from now on are held back.
        isConnected = false
    }
}

/** What the device and the app tell about themselves in bid requests. */
internal class DeviceInfo {

    private val app: Context?
        get() = SdkSettings.contextService.applicationOrNull

    /** The system HTTP agent of the device. */
    val userAgent: String? by lazy { System.getProperty("http.agent") }

    /** 3 when ad tracking is allowed; 0 while no advertising id is known. */
    @JvmField
    var trackingStatus = 0

    @JvmField
    var advertisingId: String? = null

    @JvmField
    var appSetId: String? = null

    @JvmField
    var appSetIdScope = 0

    /** The public addresses are the bidder's to see; the device does not know them. */
    @JvmField
    var ipv4: String? = null

    @JvmField
    var ipv6: String? = null

    /** OpenRTB device type: 5 tablet, 4 phone. */
    val deviceType: Int
        get() = if ((app?.resources?.configuration?.smallestScreenWidthDp ?: 0) >= 600) 5 else 4

    private val telephony: TelephonyManager?
        get() = app?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

    /**
     * An empty or missing operator name gives "--".
     */
    val carrier: String
        get() = telephony?.networkOperatorName?.ifEmpty { null } ?: "--"

    /** MCC and MNC of the network operator. */
    val carrierId: String?
        get() = telephony?.networkOperator?.ifEmpty { null }

    /** Blocked lists of the remote configuration (IAB categories, advertiser domains, bundles). */
    @JvmField
    var blockedCategories: List<String>? = null

    @JvmField
    var blockedAdvertisers: List<String>? = null

    @JvmField
    var blockedApps: List<String>? = null

    @JvmField
    var appcat: List<String>? = null

    /**
     * Built from the package name. Null without a context.
     */
    val storeURL: String?
        get() = app?.packageName?.let { "https://play.google.com/store/apps/details?id=$it" }

    val appName: String?
        get() = app?.let { it.applicationInfo.loadLabel(it.packageManager).toString() }

    /**
     * Null when the package info cannot be read.
     */
    val appVer: String?
        get() = app?.let {
            try {
                it.packageManager.getPackageInfo(it.packageName, 0).versionName
            } catch (e: Throwable) {
                null
            }
        }

    /** The app's publisher id on the exchanges, from the remote configuration. */
    @JvmField
    var publisherId: String? = null

    /** 1: creatives must be served over https. */
    @JvmField
    var secureFlag = 1

    /** An id of this installation, kept in the SDK's preferences. */
    val generatedUserId: String? by lazy {
        // Lazy, so a null from a call before the context exists stays null for the whole session.
        if (app == null) return@lazy null
        val prefs = SdkSettings.getPreferences()
        // Generated once and stored, so the id stays the same across restarts until the app data
        // is cleared.
        prefs.getString("cas_uid", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("cas_uid", it).apply()
        }
    }
}

/** The country of the user, as the remote configuration gives it. */
internal class GeoInfo {

    @Volatile
    @JvmField
    var countryCode: String? = null

    @Volatile
    @JvmField
    var city: String? = null

    /**
     * Null fields are left out of the JSON rather than written as null.
     */
    fun writeGeo(json: JsonWriter) {
        countryCode?.let { json.name("country").value(it) }
        city?.let { json.name("city").value(it) }
    }
}
