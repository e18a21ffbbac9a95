package com.velvovik.adapters.ysonetwork

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.ysocorp.ysonetwork.YsoNetwork

/**
 * Rewarded ad implementation for Yso SDK.
 * The shared base covers loading and callbacks; only show is delegated to Yso's rewarded engine.
 */
class YsoRewardedLoader(request: MediationRewardedAdRequest) :
    YsoInterstitialLoader(request) {

    /**
     * Only the show call differs from the base class. Load, click and close handling, including
     * the reward on close, come from the base.
     */
    override fun showScreen(listener: MediationAdListener) {
        val activity = listener.requireUIContext(this) ?: return
        YsoNetwork.rewardedShow(unitId, this, activity)
    }
}
