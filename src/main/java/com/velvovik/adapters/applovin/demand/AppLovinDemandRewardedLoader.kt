/*
 * Creates a new AppLovinRewardedAd for every load request and hands it the request, so no rewarded
 * ad object is reused.
 */
package com.velvovik.adapters.applovin.demand

import com.velvovik.adapters.applovin.AppLovinRewardedAd
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdUnitRequest

/** Demand-mode rewarded loader. */
internal class AppLovinDemandRewardedLoader : MediationAdLoaderWork {
    override fun loadAd(request: MediationAdUnitRequest) {
        AppLovinRewardedAd().loadAd(request)
    }
}
