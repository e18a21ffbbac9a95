/*
 * Wraps a loaded Yandex rewarded ad as a mediation screen ad. The base-class listener receives the
 * show, dismiss, click and failure callbacks, impressions go to YangoAdHelper, and the SDK's
 * reward callback becomes onUserEarnedReward. The event listener is attached only in showScreen,
 * right before the ad is shown.
 */
package com.velvovik.adapters.yango

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationScreenAd
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener

internal class YangoRewardedAd(
    private val rewardedAd: RewardedAd
) : MediationAdBase(),
    MediationScreenAd,
    RewardedAdEventListener {

    init {
        creativeId = YangoAdHelper.getCreativeId(rewardedAd.info)
    }

    override fun onAdClicked() {
        listener?.onAdClicked(this)
    }

    override fun onAdDismissed() {
        listener?.onAdDismissed(this)
    }

    override fun onAdFailedToShow(adError: AdError) {
        // Show errors are passed on with a fixed code 0 and the Yandex description.
        listener?.onAdFailedToShow(this, com.cleversolutions.ads.AdError(0, adError.description))
    }

    override fun onAdImpression(impressionData: ImpressionData?) {
        YangoAdHelper.reportImpression(this, impressionData)
    }

    override fun onAdShown() {
        listener?.onAdShowed(this)
    }

    override fun onRewarded(reward: Reward) {
        listener?.onUserEarnedReward(this)
    }

    override fun showScreen(listener: MediationAdListener) {
        // Without a UI context the method returns silently, and no show failure is reported here.
        val activity = listener.requireUIContext(this) ?: return
        rewardedAd.setAdEventListener(this)
        rewardedAd.show(activity)
    }

}
