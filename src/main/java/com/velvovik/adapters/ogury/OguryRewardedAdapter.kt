/*
 * Wraps an Ogury rewarded ad as a full-screen mediation ad. It follows the same sequence as the
 * interstitial adapter: init registers the listener and either resolves at once or loads with the
 * bid response. Load callbacks settle and clear the pending request, and showScreen rechecks
 * readiness. It adds a reward callback that reports the earned reward to the inherited listener
 * alongside clicks, close and impression.
 */
package com.velvovik.adapters.ogury

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.cleversolutions.ads.AdError
import com.ogury.ad.OguryAdError
import com.ogury.ad.OguryReward
import com.ogury.ad.OguryRewardedAd
import com.ogury.ad.OguryRewardedAdListener
import com.ogury.ad.common.OguryMediation

internal class OguryRewardedAdapter(
    request: MediationRewardedAdRequest,
    mediation: OguryMediation
) : MediationAdBase(), OguryRewardedAdListener, MediationScreenAd, MediationAdLoader {

    private val ad = OguryRewardedAd(request.context, request.unitId, mediation)

    // Pending load request, cleared once the load has finished
    private var request: MediationRewardedAdRequest? = request

    init {
        ad.listener = this
        // If the SDK already holds a loaded ad, the request succeeds without a new load.
        if (ad.isLoaded) request.onSuccess(this)
        else ad.load(request.bidResponse)
    }

    override fun onAdLoaded(ad: OguryRewardedAd) {
        request?.onSuccess(this)
        request = null
    }

    override fun onAdError(ad: OguryRewardedAd, error: OguryAdError) {
        // SHOW_ERROR goes to the display listener; every other type is a load failure.
        if (error.type == OguryAdError.Type.SHOW_ERROR) listener?.onAdFailedToShow(this, error.toAdError())
        else {
            request?.onFailure(error.toAdError())
            request = null
        }
    }

    override fun showScreen(listener: MediationAdListener) {
        if (ad.isLoaded) {
            ad.show()
            // The shown event is reported as soon as show() returns.
            listener.onAdShowed(this)
        } else {
            // Nothing is shown when the ad is not loaded; the caller gets NOT_READY.
            listener.onAdFailedToShow(this, AdError.NOT_READY)
        }
    }

    /**
     * The reward details are not passed on; only the fact that a reward was earned is reported.
     */
    override fun onAdRewarded(ad: OguryRewardedAd, reward: OguryReward) {
        listener?.onUserEarnedReward(this)
    }

    override fun onAdClicked(ad: OguryRewardedAd) {
        listener?.onAdClicked(this)
    }

    override fun onAdClosed(ad: OguryRewardedAd) {
        listener?.onAdDismissed(this)
    }

    override fun onAdImpression(ad: OguryRewardedAd) {
        listener?.onAdImpression(this)
    }
}
