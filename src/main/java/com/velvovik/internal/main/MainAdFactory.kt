package com.velvovik.internal.main

import com.velvovik.internal.content.banner.BannerAdRequest
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.internal.content.screen.FullscreenAdRequest
import com.velvovik.internal.mediation.MediationNetwork
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.LastPageAdContent

/** The registry of the Main adapter of each CAS id, and the state shared by all of them. */
internal object MainAdFactory {

    /**
     * Guarded by itself: one adapter per CAS id, never removed here.
     */
    private val adapters = HashMap<String, MainAdAdapter>()

    /** The unit of requests that go through the Main adapter. */
    @JvmField
    val mainUnit = MediationUnitInfo(MediationNetwork(33, 33, "CAS"), "Main")

    /** The CAS id of the last request that selected a Core unit. */
    @Volatile
    @JvmField
    var currentCasId = ""

    @Volatile
    @JvmField
    var lastPageAdContent: LastPageAdContent? = null

    /** False when a medium rectangle reads its unit ids from separate "...mrec" keys. */
    @Volatile
    @JvmField
    var sharedMrecUnit = true

    /** True when medium rectangle units read "mrec_<name>" keys. */
    @Volatile
    @JvmField
    var mrecAsBanner = false

    fun findAdapter(casId: String): MainAdAdapter? = synchronized(adapters) { adapters[casId] }

    fun getOrCreate(casId: String): MainAdAdapter = synchronized(adapters) {
        // getOrPut runs inside the lock, so two callers never create two adapters for one CAS id.
        adapters.getOrPut(casId) { MainAdAdapter(casId) }
    }

    /** A new request of the format for the CAS id. */
    fun createRequest(casId: String, format: AdFormat): NativeAdRequest = when {
        // View formats are checked first, so a view format is never built as native or fullscreen.
        format.isAdView -> BannerAdRequest(format, casId)
        format == AdFormat.NATIVE -> NativeAdRequest(format, casId)
        else -> FullscreenAdRequest(format, casId)
    }

    /** An analytics event of the CAS id, when its configuration takes events. */
    fun createTask(code: Int, casId: String): AnalyticsTask? =
        findAdapter(casId)?.services?.events?.createTask(code)
}
