/*
 * Loads a Yandex rewarded ad for one mediation request at a time and returns it wrapped as a
 * YangoRewardedAd. loadAdUI records the request as pending, reuses or creates the RewardedAdLoader
 * and loads a configuration built by YangoAdHelper. Either callback clears the pending request and
 * detaches the listener.
 */
package com.velvovik.adapters.yango

import com.velvovik.mediation.core.MediationAdLoaderUI
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoader

class YangoRewardedAdLoader : MediationAdLoaderUI,
    RewardedAdLoadListener {

    private var rewardedAdLoader: RewardedAdLoader? = null
    /**
     * A new loadAdUI call replaces any request still pending.
     */
    private var pendingRequest: MediationScreenAdRequest? = null

    fun hasPendingRequest(): Boolean = pendingRequest != null

    override fun loadAdUI(request: MediationAdUnitRequest) {
        pendingRequest = request.forScreenAd()

        val adLoader = rewardedAdLoader
            ?: RewardedAdLoader(request.context)
                .also { rewardedAdLoader = it }

        adLoader.setAdLoadListener(this)
        val config = YangoAdHelper.createRewardedRequest(request)
        adLoader.loadAd(config)
    }

    override fun onAdFailedToLoad(error: AdRequestError) {
        pendingRequest?.let {
            YangoAdHelper.reportError(it, error)
        }
        pendingRequest = null
        rewardedAdLoader?.setAdLoadListener(null)
    }

    override fun onAdLoaded(rewarded: RewardedAd) {
        // This local copy shadows the field, and a result arriving with no pending request is
        // ignored.
        val pendingRequest = pendingRequest ?: return
        this.pendingRequest = null
        rewardedAdLoader?.setAdLoadListener(null)
        pendingRequest.onSuccess(YangoRewardedAd(rewarded))
    }

}
