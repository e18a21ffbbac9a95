/*
 * Rewarded bridge forwarding events to a MaxRewardedAdapterListener. Earning a reward only sets a
 * flag. On dismissal the default reward from MaxAdapterRegistry is granted if the flag is set,
 * before the hidden event. Each load success clears the flag, so one show's reward never carries
 * over to the next ad.
 */
package com.velvovik.adapters.applovin.core

import android.os.Bundle
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat

internal class RewardedBridge(floor: Double) :
    AdBridge(AdFormat.REWARDED, floor) {

    var listener: MaxRewardedAdapterListener? = null

    private var userRewarded = false

    override fun onAdClicked(ad: MediationAd) {
        listener?.onRewardedAdClicked()
    }

    override fun onAdImpression(ad: MediationAd) {
        // The creative id bundle is null when the ad has no creative id.
        listener?.onRewardedAdDisplayed(buildCreativeBundle(ad))
    }

    override fun onUserEarnedReward(ad: MediationAd) {
        userRewarded = true
    }

    override fun onAdDismissed(ad: MediationAd) {
        // Without a listener, the reward is not delivered at all.
        listener?.apply {
            if (userRewarded) {
                onUserRewarded(MaxAdapterRegistry.getDefaultReward())
            }
            onRewardedAdHidden()
        }
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        super.onAdLoadSuccess(request, ad)
        userRewarded = false
        listener?.onRewardedAdLoaded(buildCreativeBundle(ad))
    }

    override fun notifyLoadFailed(error: MaxAdapterError) {
        listener?.onRewardedAdLoadFailed(error)
    }

    override fun notifyDisplayFailed(error: MaxAdapterError, extraInfo: Bundle?) {
        listener?.onRewardedAdDisplayFailed(error, extraInfo)
    }

    /**
     * Dropping the listener after super.release means any events that arrive later go nowhere.
     */
    override fun release() {
        super.release()
        this.listener = null
    }
}
