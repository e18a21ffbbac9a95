/*
 * Connects Google Mobile Ads to mediation ads by mapping load errors, building an AdRequest from a
 * mediation request, and reporting impressions with revenue. sendImpression either schedules a
 * delayed impression or calls trackImpression at once. trackImpression takes revenue from the
 * bridge when there is one, and otherwise from an AdValue.
 */
package com.velvovik.adapters.google

import android.os.Bundle
import com.velvovik.adapters.google.core.RequestRegistry
import com.velvovik.adapters.google.core.ResponseLoader
import com.velvovik.adapters.google.wrapper.GoogleAdBridge
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import java.lang.ref.WeakReference

/**
 * Maps a Google load error to an SDK error, checking a cause from the "com.velvovik"
 * domain before the Google load-error code.
 */
internal fun LoadAdError.toAdError(): AdError {
    // A cause in this domain maps 3 to NO_FILL and 9 to NO_CONNECTION; its other codes fall back
    // to the outer code and message.
    return cause?.let { error ->
        if (error.domain == "com.velvovik") {
            when (error.code) {
                3 -> AdError.NO_FILL
                9 -> AdError.NO_CONNECTION
                else -> AdError(code, message)
            }
        } else null
    } ?: when (code) {
        2 -> AdError.NO_CONNECTION
        3 -> AdError.NO_FILL
        1,
        8,
        10,
        11 -> AdError(10, message)
        9 -> AdError.NO_FILL
        else -> AdError(0, message)
    }
}

internal fun MediationAdUnitRequest.buildAdRequest(
    responseLoader: ResponseLoader?
): AdRequest {
    val adRequest = AdRequest.Builder()
    // Extras for AdMobAdapter, attached only if at least one key was put.
    val customTargeting = Bundle(6)
    val bidResponse = bidResponse
    // Targeting and bid fields are added when there is no loader or a bid response exists; an
    // empty bid string is not set.
    if (responseLoader == null || bidResponse != null) {
        getStrParameter("query_info_type")?.let {
            customTargeting.putString("query_info_type", it)
        }
        if (format.isAdView && this is MediationBannerAdRequest) {
            // Adaptive size wins over inline when both flags hold.
            if (adSize.isAdaptive) {
                customTargeting.putInt("adaptive_banner_w", adSize.width)
                customTargeting.putInt("adaptive_banner_h", adSize.height)
            } else if (adSize.isInline) {
                customTargeting.putInt("inlined_adaptive_banner_w", adSize.width)
                customTargeting.putInt("inlined_adaptive_banner_h", adSize.height)
            }
        }
        if (bidResponse != null && bidResponse.isNotEmpty()) {
            adRequest.setAdString(bidResponse)
        }
    }
    getStrParameter("gad_request_agent")?.let {
        adRequest.setRequestAgent(it)
    }
    getStrParameter("placement_req_id")?.let {
        customTargeting.putString("placement_req_id", it)
    }
    // Only an explicit false sets npa; a null consent leaves it out.
    if (privacy.hasConsent(0) == false) {
        customTargeting.putString("npa", "1")
    }
    if (privacy.isOptOutSaleUS == true) {
        customTargeting.putInt("rdp", 1)
    }
    if (CAS.targetingOptions.keywords != null) {
        CAS.targetingOptions.keywords?.forEach { adRequest.addKeyword(it) }
    }
    CAS.targetingOptions.contentUrl?.let {
        // The content URL is sent only when it has 1 to 511 characters.
        if (it.isNotEmpty() && it.length < 512) adRequest.setContentUrl(it)
    }
    if (customTargeting.size() > 0) adRequest.addNetworkExtrasBundle(AdMobAdapter::class.java, customTargeting)
    // Core units with a loader register the builder before build and hand it to the loader; all
    // others get a fixed 15000 ms timeout.
    if (unitLabel.startsWith("Core") && responseLoader != null) {
        responseLoader.load(RequestRegistry.registerLoader(this, adRequest))
    } else {
        adRequest.setHttpTimeoutMillis(15000)
    }
    return adRequest.build()
}

internal fun MediationAd.sendImpression(bridge: GoogleAdBridge?) {
    // Without a bridge and at a precision other than 1, the impression is deferred on the main
    // thread by the registry timeout. The ad is held weakly and the listener is read again when
    // the timer fires.
    if (revenuePrecision != 1 && bridge == null) {
        listener?.let {
            val weakRef = WeakReference(this)
            CASHandler.main(RequestRegistry.getTimeoutMillis()) {
                weakRef.get()?.let { ad ->
                    ad.listener?.let { listener ->
                        if (MediationAdFactory.isDevLogsEnabled) {
                            listener.debug("(D) Auto impression after delay", 2)
                        }
                        listener.onAdImpression(ad)
                    }
                }
            }
        }
        return
    }
    // Otherwise the impression is tracked at once with no AdValue.
    trackImpression(null, bridge)
}

internal fun MediationAd.trackImpression(value: AdValue?, bridge: GoogleAdBridge?) {
    // Bridge values take precedence; an AdValue is read only without a bridge.
    if (bridge != null) {
        revenuePrecision = bridge.ad.revenuePrecision
        costPerMille = bridge.ad.costPerMille
        creativeId = bridge.ad.creativeId
    } else if (value != null) {
        // AdMob precision type to revenue precision code, 0 when not usable
        val precision = when (value.precisionType) {
            AdValue.PrecisionType.ESTIMATED -> 3
            AdValue.PrecisionType.PRECISE -> 1
            else -> 0
        }
        // Only USD values with a usable precision are stored, e.g. 2500000 micros gives
        // costPerMille 2500.0.
        if (value.currencyCode == "USD" && precision != 0) {
            revenuePrecision = precision
            costPerMille = value.valueMicros / 1000.0
            if (MediationAdFactory.isDevLogsEnabled) {
                listener?.debug("(D) Refresh revenue ${value.valueMicros}", 2)
            }
        } else {
            // Logged at level 5 whether or not dev logs are enabled.
            listener?.debug("Invalid Ad value ${value.currencyCode} precision code $precision", 5)
        }
    } else {
        listener?.debug("Invalid internal logic: Ad value cannot be null", 5)
    }
    // The impression is reported in every branch, even when no revenue was stored.
    listener?.onAdImpression(this)
}
