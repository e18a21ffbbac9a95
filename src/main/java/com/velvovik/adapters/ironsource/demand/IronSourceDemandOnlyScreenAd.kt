/*
 * Represents one IronSource demand-only interstitial or rewarded ad, with the format fixed at
 * construction from the request. load records the unit id and starts the matching IronSource load
 * with the shared listener object as callback target. Results come back through that listener's
 * map, which also completes and clears the request field. showScreen checks availability for the
 * fitting format before showing, and destroy unregisters the ad from the map.
 */
package com.velvovik.adapters.ironsource.demand

import android.app.Activity

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.mediation.core.MediationSingleAdBase
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError
import com.ironsource.environment.ContextProvider
import com.ironsource.mediationsdk.IronSource

internal class IronSourceDemandOnlyScreenAd(request: MediationScreenAdRequest)
    : MediationSingleAdBase(), MediationScreenAd {

    private val rewarded = request.format == AdFormat.REWARDED
    /**
     * Public because the shared listener completes and nulls it when the load result arrives.
     */
    var request: MediationScreenAdRequest? = request

    override fun destroy() {
        super.destroy()
        IronSourceDemandOnlyListener.removeAd(this)
    }

    override fun showScreen(listener: MediationAdListener) {
        // The current activity, when there is one, is passed to IronSource's ContextProvider
        // before showing.
        listener.contextService.activityOrNull?.let {
            ContextProvider.getInstance().updateActivity(it)
        }
        if (rewarded) {
            // The ad is shown only when IronSource reports the unit available; otherwise control
            // falls through to the NOT_READY failure below.
            if (IronSource.isISDemandOnlyRewardedVideoAvailable(unitId)) {
                IronSource.setISDemandOnlyRewardedVideoListener(IronSourceDemandOnlyListener)
                IronSource.showISDemandOnlyRewardedVideo(unitId)
                return
            }
        } else if (IronSource.isISDemandOnlyInterstitialReady(unitId)) {
            IronSource.setISDemandOnlyInterstitialListener(IronSourceDemandOnlyListener)
            IronSource.showISDemandOnlyInterstitial(unitId)
            return
        }
        // Reached when the availability check for this ad's format fails.
        listener.onAdFailedToShow(this, AdError.NOT_READY)
    }

    fun load(activity: Activity, unitId: String) {
        // Set first because removeAd and the show calls look the ad up by unitId.
        this.unitId = unitId
        if (rewarded) {
            IronSource.setISDemandOnlyRewardedVideoListener(IronSourceDemandOnlyListener)
            IronSource.loadISDemandOnlyRewardedVideo(activity, unitId)
        } else {
            IronSource.setISDemandOnlyInterstitialListener(IronSourceDemandOnlyListener)
            IronSource.loadISDemandOnlyInterstitial(activity, unitId)
        }
    }
}
