package com.velvovik.adapters.applovin.demand

import com.applovin.mediation.MaxAdFormat
import com.velvovik.adapters.applovin.AppLovinScreenAd
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat

/**
 * Demand-mode full-screen loader for app-open and interstitial units: the MAX format follows the
 * request's format.
 */
internal class AppLovinDemandAppOpenLoader : MediationAdLoaderWork {
    override fun loadAd(request: MediationAdUnitRequest) {
        // Any format other than APP_OPEN, not only interstitial, loads as a MAX interstitial.
        val format = if (request.format == AdFormat.APP_OPEN) MaxAdFormat.APP_OPEN
        else MaxAdFormat.INTERSTITIAL
        // A new screen ad per request; this loader keeps no state.
        AppLovinScreenAd(format).loadAd(request)
    }
}
