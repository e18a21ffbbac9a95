/*
 * Rewarded variant of AppLovinScreenAd: it creates the SDK's MaxRewardedAdImpl for a unit id with
 * itself as the listener, and forwards the reward callback to the mediation listener.
 */
package com.velvovik.adapters.applovin

import android.content.Context
import com.applovin.impl.mediation.ads.MaxFullscreenAdImpl
import com.applovin.impl.mediation.ads.MaxRewardedAdImpl
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.sdk.AppLovinSdk

internal class AppLovinRewardedAd : AppLovinScreenAd(MaxAdFormat.REWARDED), MaxRewardedAdListener {

    /**
     * The MaxReward values are not read; only the event is forwarded.
     */
    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        listener?.onUserEarnedReward(this)
    }

    override fun createFullscreenAd(
        context: Context,
        unitId: String
    ): MaxFullscreenAdImpl {
        val format = MaxAdFormat.REWARDED
        // Passing this as the listener is what routes onUserRewarded here.
        return MaxRewardedAdImpl(
            unitId, format, this, format.label, AppLovinSdk.getInstance(context).coreSdk, context
        )
    }
}
