/*
 * Connects the mediation core to the Ogury SDK. initAds checks the asset key, sets the log level
 * and child privacy, and then starts Ogury with this adapter as the start listener, whose
 * onStarted and onFailed callbacks complete initRequest. Every loader receives an OguryMediation
 * naming the mediation layer. It is taken from the request parameters when both name and version
 * are present, and otherwise is the default built from CAS. Bid tokens are fetched asynchronously
 * through OgurySignalListener.
 */
package com.velvovik.adapters

import com.velvovik.adapters.ogury.OguryBannerAdapter
import com.velvovik.adapters.ogury.toAdError
import com.velvovik.adapters.ogury.OguryInterstitialAdapter
import com.velvovik.adapters.ogury.OguryRewardedAdapter
import com.velvovik.adapters.ogury.OgurySignalListener
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.ogury.ad.OguryBidTokenProvider
import com.ogury.ad.common.OguryMediation
import com.ogury.ad.interstitial.ui.InterstitialActivity
import com.ogury.core.OguryError
import com.ogury.core.OguryLog
import com.ogury.sdk.Ogury
import com.ogury.sdk.OguryOnStartListener

class OguryAdapter: MediationAdapterBase(), OguryOnStartListener {

    /**
     * Guards onUserPrivacyChanged so that concurrent calls apply one child privacy value at a
     * time.
     */
    private val lock = Any()

    private val defaultMediation = OguryMediation(
        "CAS",
        CAS.getSDKVersion()
    )

    /**
     * Both "cas_mediation" and "cas_mediation_sdk_ver" must be present; a name without a version
     * falls back to the default.
     */
    private fun resolveMediation(request: MediationAdUnitRequest): OguryMediation {
        val name = request.getStrParameter("cas_mediation")
        if (name != null) {
            val version = request.getStrParameter("cas_mediation_sdk_ver")
            if (version != null) {
                return OguryMediation(name, version)
            }
        }
        return defaultMediation
    }

    override fun getSDKVersion(): String {
        return Ogury.getSdkVersion()
    }

    override fun getAdapterVersion(): String {
        return "6.2.2.0"
    }

    override fun getMinSDKVersion(): String {
        return "6.2.2"
    }

    override fun getActivityClass(): Class<*> {
        return InterstitialActivity::class.java
    }

    override fun initAds(request: MediationInitAdRequest) {
        // A null result from requireAppID ends init here; a key of any length other than 16 is
        // reported as error 10.
        val assetKey = request.requireAppID() ?: return
        if (assetKey.length != 16) {
            request.onFailure(AdError(10, "App Id is invalid"))
            return
        }

        val context = contextService.context
        OguryLog.enable(
            if (request.isDebugLogsEnabled) OguryLog.Level.DEBUG
            else OguryLog.Level.ERROR
        )

        // Child privacy is set before Ogury.start is called.
        onUserPrivacyChanged(request.privacy)
        Ogury.start(context, assetKey, this)
    }

    override fun onUserPrivacyChanged(privacy: MediationUserPrivacy) {
        synchronized(lock) {
            // Child privacy value for Ogury, derived from the COPPA and GDPR flags
            val strategy = when (privacy.isAppliesCOPPA) {
                // A null COPPA flag gives 0 whatever the GDPR flag is; COPPA false with GDPR true
                // gives 4, and COPPA true without GDPR gives 2.
                null -> 0
                true -> if (privacy.isAppliesGDPR) {
                    8
                } else {
                    2
                }
                else -> if (privacy.isAppliesGDPR) {
                    4
                } else {
                    1
                }
            }
            Ogury.applyChildPrivacy(strategy)
        }
    }

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader {
        return OguryInterstitialAdapter(request, resolveMediation(request))
    }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader {
        return OguryRewardedAdapter(request, resolveMediation(request))
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? {
        // Banners shorter than 50 go to the base class; any height of 50 or more, such as 320x50
        // or 300x250, gets an Ogury banner.
        if (request.adSize.height < 50) {
            return super.loadAd(request)
        }
        return OguryBannerAdapter(request, resolveMediation(request))
    }

    override fun supportBidding(): Int {
        return 10279
    }

    /**
     * The token reaches the request through the listener, not through a return value.
     */
    override fun collectSignals(request: MediationAdSignalRequest) {
        OguryBidTokenProvider.getBidToken(request.context, OgurySignalListener(request))
    }

    /**
     * Start callbacks complete the init request, and a failure is converted to an AdError first.
     */
    override fun onStarted() {
        initRequest.onSuccess()
    }

    override fun onFailed(error: OguryError) {
        initRequest.onFailure(error.toAdError())
    }
}
