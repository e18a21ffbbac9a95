/*
 * Connects the Madex SDK, driven through DortanexCore, to the mediation base class. initAds
 * validates the publisher id, refuses users under COPPA or US sale opt-out, sets debug mode and
 * custom parameters, then initializes with this as listener. onInitializeSuccess and
 * onInitializeFailed finish initRequest. Each load method obtains a UI context, asks
 * DortanexCore.canLoadAd, registers a new loader as that format's listener, and only then starts
 * the load.
 */
package com.velvovik.adapters

import com.velvovik.adapters.madex.BannerAdLoader
import com.velvovik.adapters.madex.ErrorMapper
import com.velvovik.adapters.madex.FullscreenAdLoader
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.cleversolutions.ads.AdError

import dortanex.tech.core.InitializationListener
import dortanex.tech.core.DortanexCore
import dortanex.tech.dsp.presentation.activities.InterstitialAdActivity
import dortanex.tech.unfiled.AdException

class MadexAdapter : MediationAdapterBase(), InitializationListener {

    override fun getSDKVersion(): String = "1.7.5"
    override fun getAdapterVersion(): String = "1.7.5.0"
    override fun getMinSDKVersion(): String = DortanexCore.getSdkVersion()
    override fun getActivityClass(): Class<*> = InterstitialAdActivity::class.java

    override fun initAds(request: MediationInitAdRequest) {
        var appId = request.appID
        // Only an empty id takes the default; a non-empty id must be exactly 36 characters, so a
        // 35-character id fails with code 10 and initialization stops.
        if (appId.isEmpty()) {
            // Default publisher ID used when none is configured
            appId = "00000000-0000-0000-0000-000000000000"
        } else if (appId.length != 36) {
            request.onFailure(AdError(10, "Publisher ID has invalid size"))
            return
        }

        val privacy = request.privacy
        // Either flag being true fails initialization with code 2; null values do not block it.
        if (privacy.isAppliesCOPPA() == true ||
            privacy.isOptOutSaleUS() == true
        ) {
            request.onFailure(
                AdError(
                    2,
                    "Madex Ads does not provide monetization under the COPPA or CCPA restrictions."
                )
            )
            return
        }

        DortanexCore.enableDebug(request.isDebugLogsEnabled)

        // Endpoint and cabinet come from request parameters with fixed fallbacks, and all custom
        // params are set before initialize.
        DortanexCore.setCustomParams(
            "PUBLISHER_URL",
            request.getStrParameter("endpoint") ?: "https://madex.world"
        )
        DortanexCore.setCustomParams(
            "CABINET",
            request.getStrParameter("cabinet") ?: "Madex"
        )
        // The locale is fixed, not taken from the device.
        DortanexCore.setCustomParams("LOCALE", "en")
        DortanexCore.initialize(appId, this)
    }

    override fun isInitialized(): Boolean = DortanexCore.isInitialized()

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? {
        // Banners under 50 high or under 320 wide go to the base implementation.
        if (request.adSize.height < 50 || request.adSize.width < 320) {
            return super.loadAd(request)
        }
        // Without a UI context the load ends here with null.
        val activity = request.requireUIContext() ?: return null
        // A rejection from canLoadAd is reported with code 0 and no loader is returned.
        if (!DortanexCore.canLoadAd(DortanexCore.BANNER, request.unitId)) {
            request.onFailure(AdError(0, "Load rejected"))
            return null
        }
        val adLoader = BannerAdLoader(request)
        // The loader is registered as listener before loadAd, so it is in place for this load's
        // callbacks.
        DortanexCore.setBannerListener(adLoader)
        DortanexCore.loadAd(activity, DortanexCore.BANNER, request.unitId)
        return adLoader
    }

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? {
        val activity = request.requireUIContext() ?: return null
        if (!DortanexCore.canLoadAd(DortanexCore.INTERSTITIAL, request.unitId)) {
            request.onFailure(AdError(0, "Load rejected"))
            return null
        }
        // FullscreenAdLoader takes the format constant, so one class serves both interstitial and
        // rewarded.
        val adLoader = FullscreenAdLoader(request, DortanexCore.INTERSTITIAL)
        DortanexCore.setInterstitialListener(adLoader)
        DortanexCore.loadAd(activity, DortanexCore.INTERSTITIAL, request.unitId)
        return adLoader
    }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? {
        val activity = request.requireUIContext() ?: return null
        if (!DortanexCore.canLoadAd(DortanexCore.REWARDED, request.unitId)) {
            request.onFailure(AdError(0, "Load rejected"))
            return null
        }
        val adLoader = FullscreenAdLoader(request, DortanexCore.REWARDED)
        DortanexCore.setRewardedListener(adLoader)
        DortanexCore.loadAd(activity, DortanexCore.REWARDED, request.unitId)
        return adLoader
    }

    override fun onInitializeSuccess() {
        initRequest.onSuccess()
    }

    override fun onInitializeFailed(error: AdException?) {
        // The error is logged through ErrorMapper before either failure branch runs.
        ErrorMapper.logInitError(initRequest, error)
        val message = error?.message
        // A message containing the hostname-resolution text is passed through with code 2; any
        // other error, including a null one, is converted by ErrorMapper.toAdError.
        if (message != null &&
            message.contains("No address associated with hostname")
        ) {
            initRequest.onFailure(
                AdError(
                    2,
                    message
                )
            )
        } else {
            initRequest.onFailure(ErrorMapper.toAdError(error))
        }
    }
}
