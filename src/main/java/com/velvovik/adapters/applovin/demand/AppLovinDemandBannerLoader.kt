/*
 * Each load request gets a new AppLovinBannerAd that performs the load, so this loader keeps no
 * state between requests.
 */
package com.velvovik.adapters.applovin.demand

import com.velvovik.adapters.applovin.AppLovinBannerAd
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdUnitRequest

/** Demand-mode banner loader. */
internal class AppLovinDemandBannerLoader : MediationAdLoaderWork {
    override fun loadAd(request: MediationAdUnitRequest) {
        AppLovinBannerAd().loadAd(request)
    }
}
