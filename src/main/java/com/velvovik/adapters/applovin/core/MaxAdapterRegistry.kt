/*
 * Process-wide registry that keeps one MaxAdBridge per MAX ad unit id. It also holds the AppLovin
 * SDK reference and an initialized flag that the bridges and InternalSettings read, and it
 * translates between MAX and CAS data. getAdapter creates or returns the bridge for a load,
 * resolveWinnerAd removes it once MAX has picked a winner, and keepLoadedAd can put it back so a
 * cached ad outlives one loss. The remaining helpers map ad formats, copy impression data from a
 * MaxAd into a CAS ad, and fill request sizes and options from MAX local extra parameters.
 */
package com.velvovik.adapters.applovin.core

import android.content.Context
import android.util.Log

import com.applovin.impl.mediation.MaxRewardImpl
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxReward
import com.applovin.mediation.adapter.parameters.MaxAdapterParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinSdk
import com.velvovik.adapters.applovin.getAdNetworkId
import com.velvovik.adapters.applovin.verifyWaterfall
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize

import java.util.concurrent.ConcurrentHashMap

internal object MaxAdapterRegistry {
    /**
     * Keyed by MAX ad unit id. An entry lives from the first load until a winner is resolved or a
     * failure is handled.
     */
    private val adapters = ConcurrentHashMap<String, MaxAdBridge>()
    private var initialized = false
    @JvmField var sdk: AppLovinSdk? = null
    private val defaultReward: MaxReward = MaxRewardImpl.createDefault()

    fun getDefaultReward(): MaxReward = defaultReward
    fun getSdk(): AppLovinSdk? = sdk

    private fun removeAdapter(unitId: String): MaxAdBridge? {
        return adapters.remove(unitId)
    }

    /**
     * putIfAbsent makes concurrent callers for the same unit share whichever bridge was stored
     * first; the losing new instance is dropped.
     */
    fun getAdapter(params: MaxAdapterResponseParameters): MaxAdBridge {
        val unitId = params.adUnitId
        val oldAdapter = adapters[unitId]
        if (oldAdapter == null) {
            if (MediationAdFactory.isDevLogsEnabled()) {
                Log.i("CAS.AI_C", "(D) Core adapter create new for $unitId")
            }
            val newAdapter = MaxAdBridge()
            return adapters.putIfAbsent(unitId, newAdapter) ?: newAdapter
        }
        return oldAdapter
    }

    /**
     * Removing the bridge means each winner is applied to a bridge once. A later call for the same
     * unit finds none and returns null.
     */
    fun resolveWinnerAd(winnerAd: MaxAd): MediationAd? {
        val unitId = winnerAd.adUnitId!!
        val bridge = removeAdapter(unitId)
        if (bridge == null) {
            if (MediationAdFactory.isDevLogsEnabled()) {
                Log.w("CAS.AI_C", "(D) Core adapter not found for $unitId")
            }
            return null
        }
        return bridge.applyWinnerAd(unitId, winnerAd)
    }

    fun toAdFormat(adFormat: MaxAdFormat, parameters: MaxAdapterParameters): AdFormat {
        // The native check comes first, so the is_native server flag turns any MAX format, even
        // BANNER, into NATIVE. LEADER shares BANNER, and REWARDED_INTERSTITIAL shares
        // INTERSTITIAL.
        return when {
            adFormat == MaxAdFormat.NATIVE || parameters.serverParameters.getBoolean("is_native") -> AdFormat.NATIVE
            adFormat == MaxAdFormat.MREC -> AdFormat.MEDIUM_RECTANGLE
            adFormat == MaxAdFormat.BANNER || adFormat == MaxAdFormat.LEADER -> AdFormat.BANNER
            adFormat == MaxAdFormat.INTERSTITIAL || adFormat == MaxAdFormat.REWARDED_INTERSTITIAL -> AdFormat.INTERSTITIAL
            adFormat == MaxAdFormat.REWARDED -> AdFormat.REWARDED
            adFormat == MaxAdFormat.APP_OPEN -> AdFormat.APP_OPEN
            else -> throw IllegalArgumentException("Unsupported ad format: $adFormat")
        }
    }

    fun setSdk(sdk: AppLovinSdk?) {
        this.sdk = sdk
    }

    /**
     * With a translator ad, its information is copied and only a dev-log price check against the
     * placement floor runs. Otherwise the fields are filled from the MaxAd itself.
     */
    fun applyAdInfo(
        ad: MediationAdBase, maxAd: MaxAd,
        translatorAd: MediationAd?,
        request: MediationAdUnitRequest?
    ): Unit = with(ad) {
        if (translatorAd != null) {
            setInformation(translatorAd)
            if (MediationAdFactory.isDevLogsEnabled()) {
                val floor = maxAd.networkPlacement.toDoubleOrNull()
                if (floor != null && costPerMille < floor) {
                    Log.e(
                        "CAS.AI_C",
                        "(D) Invalid Mediation logic. Ad loaded price $costPerMille bellow the floor $floor"
                    )
                }
            }
            return
        }

        // Unknown precision strings map to 0 with a warning.
        revenuePrecision = when (maxAd.revenuePrecision) {
            "exact" -> 1
            "publisher_defined" -> 2
            "estimated" -> 3
            else -> {
                Log.w("CAS.AI_C", "Undefined revenue: ${maxAd.revenuePrecision}")
                0
            }
        }

        val networkId = maxAd.getAdNetworkId()
        // Without a request the ad keeps its existing source. A MaxAd from another network only
        // logs an error and leaves the price, creative and unit fields unchanged.
        if (request == null && networkId != sourceId) {
            Log.e(
                "CAS.AI_C",
                "(D) Invalid Mediation logic. Ad impression source changed to ${maxAd.networkName}"
            )
            return
        }

        sourceId = networkId
        // Revenue is per impression, so multiplying by 1000 gives CPM, for example 0.002 becomes
        // 2.0, with negatives clamped to 0.
        costPerMille = maxAd.revenue * 1000.0
        if (costPerMille < 0.0) {
            costPerMille = 0.0
        }
        creativeId = maxAd.creativeId

        // For source 5, extras use the request's unit label and are built only when a request
        // exists, and the unit id is MAX's own. Other sources get extras labeled Lost and use the
        // network placement as the unit id.
        if (sourceId == 5) {
            if (request != null && extras == null) {
                extras = MediationAdFactory.buildExtras(
                    sourceId,
                    request.unitLabel,
                    "max"
                )
            }
            unitId = maxAd.adUnitId
        } else {
            if (extras == null) {
                extras = MediationAdFactory.buildExtras(
                    sourceId,
                    "Lost",
                    "max"
                )
            }
            unitId = maxAd.networkPlacement
        }
    }

    /**
     * Consumes and destroys any ad the unit's bridge still held before reporting the error. A
     * destroy failure is logged and does not block the report.
     */
    fun handleFailure(
        request: MediationAdUnitRequest?,
        ad: MaxAd,
        error: AdError
    ) {
        try {
            val loaded = resolveWinnerAd(ad)
            loaded?.destroy()
        } catch (e: Throwable) {
            Log.w("CAS.AI_C", "Destroy ad failed", e)
        }

        // The waterfall is checked against the request only when MAX supplied one.
        if (request != null) {
            ad.waterfall?.let {
                it.verifyWaterfall(request)
            }
            request.onFailure(error)
        }
    }

    /**
     * Values of an unexpected type are ignored and leave the request unchanged.
     */
    fun applyRequestOptions(request: MediationMutableAdUnitRequest, params: MaxAdapterParameters) {
        (params.localExtraParameters?.get("admob_ad_choices_placement") as? Int)?.let {
            request.adChoicesPlacement = it
        }
        (params.localExtraParameters?.get("cas_mute") as? Boolean)?.let {
            request.isVideoMuted = it
        }
    }

    /**
     * A positive adaptive width together with a positive max height gives an inline banner. A
     * width alone, for example 320 with height 0, gives an adaptive banner. Otherwise
     * cas_banner_size_id picks a leaderboard for 1, a medium rectangle for 2, and the standard
     * banner for anything else.
     */
    fun applyBannerSize(
        request: MediationMutableAdUnitRequest,
        params: MaxAdapterParameters,
        context: Context
    ) {
        (params.localExtraParameters?.get("adaptive_banner_width") as? Int)?.takeIf { it > 0 }?.let { width ->
            (params.localExtraParameters?.get("inline_adaptive_banner_max_height") as? Int)?.takeIf { it > 0 }?.let { maxHeight ->
                request.adSize = AdSize.getInlineBanner(width, maxHeight)
                return
            }

            request.adSize = AdSize.getAdaptiveBanner(context, width)
            return
        }

        val size = when (params.localExtraParameters?.get("cas_banner_size_id") as? Int ?: 0) {
            1 -> AdSize.LEADERBOARD
            2 -> AdSize.MEDIUM_RECTANGLE
            else -> AdSize.BANNER
        }
        request.adSize = size
    }

    /**
     * Re-registers the bridge only when the unit has none. If a newer bridge is already
     * registered, the kept ad is destroyed and any error is ignored.
     */
    fun keepLoadedAd(unitId: String, adapter: MaxAdBridge, ad: MediationAd) {
        if (MediationAdFactory.isDevLogsEnabled()) {
            Log.i("CAS.AI_C", "(D) Core adapter keep loaded ad for next request in MAX for $unitId")
        }
        val storedAdapter = adapters.putIfAbsent(unitId, adapter)
        if (storedAdapter != null) try {
            ad.destroy()
        } catch (ignored: Throwable) {
        }
    }

    fun setInitialized(value: Boolean) {
        initialized = value
    }

    fun isInitialized(): Boolean {
        return initialized
    }
}
