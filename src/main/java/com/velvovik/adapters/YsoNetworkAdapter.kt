/*
 * Connects the mediation core to the YsoNetwork SDK and serves only bid-based interstitial, banner
 * and rewarded ads. Initialisation is synchronous: success is reported right after
 * YsoNetwork.initialize returns, and any throwable becomes a failure with code 0. Each load first
 * checks that the request carries a bid response. It then creates the loader, hands it to the SDK
 * as the callback for that load and returns it to the caller at once.
 */
package com.velvovik.adapters

import com.velvovik.adapters.ysonetwork.YsoBannerLoader
import com.velvovik.adapters.ysonetwork.YsoInterstitialLoader
import com.velvovik.adapters.ysonetwork.YsoRewardedLoader
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.cleversolutions.ads.AdError
import com.ysocorp.ysonetwork.YsoNetwork
import com.ysocorp.ysonetwork.webview.YNWebViewActivity

class YsoNetworkAdapter : MediationAdapterBase() {

    override fun getSDKVersion(): String {
        return YsoNetwork.getSdkVersion()
    }

    override fun getAdapterVersion(): String {
        return "1.2.9.1"
    }

    override fun getActivityClass(): Class<*> {
        return YNWebViewActivity::class.java
    }

    override fun initAds(request: MediationInitAdRequest) {
        try {
            // Catching Throwable means errors as well as exceptions from initialize end as a
            // failed request instead of propagating.
            YsoNetwork.initialize(request.context)
            request.onSuccess()
        } catch (e: Throwable) {
            request.onFailure(AdError(0, e.toString()))
        }
    }

    override fun isInitialized(): Boolean {
        return YsoNetwork.isInitialize()
    }

    /**
     * Reports a failure with code 0 and returns false when there is no bid response, so the loadAd
     * methods return null without calling the SDK.
     */
    private fun checkBidResponse(request: MediationAdUnitRequest): Boolean {
        if (request.bidResponse == null) {
            request.onFailure(
                AdError(
                    0,
                    "Supported requests with Bid response only"
                )
            )
            return false
        }
        return true
    }

    override fun collectSignals(request: MediationAdSignalRequest) {
        // Success is reported even when the SDK has no signal, with an empty string sent in its
        // place.
        request.onSuccess(YsoNetwork.getSignal() ?: "")
    }

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? {
        if (checkBidResponse(request)) {
            // The loader is both the SDK's load callback and the returned MediationAdLoader, so
            // load results reach the request through it.
            val loader = YsoInterstitialLoader(request)
            YsoNetwork.interstitialLoad(
                request.unitId,
                request.bidResponse,
                loader
            );
            return loader
        }
        return null
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? {
        if (checkBidResponse(request)) {
            val loader = YsoBannerLoader(request)
            YsoNetwork.bannerLoad(
                request.unitId,
                request.bidResponse,
                loader
            )
            return loader
        }
        return null
    }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? {
        if (checkBidResponse(request)) {
            val loader = YsoRewardedLoader(request)
            YsoNetwork.rewardedLoad(
                request.unitId,
                request.bidResponse,
                loader
            )
            return loader
        }
        return null
    }

    override fun supportBidding(): Int {
        return 9255
    }
}
