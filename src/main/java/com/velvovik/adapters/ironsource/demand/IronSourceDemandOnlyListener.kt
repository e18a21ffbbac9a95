/*
 * One shared object receives IronSource demand-only interstitial and rewarded video callbacks,
 * which identify an ad only by its instance id, and routes them to the screen ad registered under
 * that id. load registers a new ad before starting it and rejects a request whose id is still
 * registered. Load failure, close and show failure remove the entry, and destroy removes it
 * through removeAd. Load success keeps the entry so later show events still find the ad. Rewarded
 * callbacks reuse the interstitial handlers, except the reward event.
 */
package com.velvovik.adapters.ironsource.demand

import com.velvovik.adapters.ironsource.IronSourceUtils
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.cleversolutions.ads.AdError
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.logger.IronSourceError

import java.util.concurrent.ConcurrentHashMap

internal object IronSourceDemandOnlyListener
    : ISDemandOnlyInterstitialListener, ISDemandOnlyRewardedVideoListener {

    // Holds at most one ad per unit id, from load until load failure, close, show failure or
    // destroy.
    private val adsByUnitId = ConcurrentHashMap<String, IronSourceDemandOnlyScreenAd>()

    override fun onInterstitialAdClicked(unitId: String) {
        adsByUnitId[unitId]?.let { it.listener?.onAdClicked(it) }
    }

    override fun onInterstitialAdClosed(unitId: String) {
        // Removing the entry on close frees the id, so a later load for it is accepted.
        adsByUnitId.remove(unitId)?.let { it.listener?.onAdDismissed(it) }
    }

    override fun onInterstitialAdLoadFailed(unitId: String, error: IronSourceError?) {
        // Callbacks for an id that is not registered, or is no longer registered, are dropped.
        val ad = adsByUnitId.remove(unitId) ?: return
        ad.request?.let {
            it.onFailure(error?.let { IronSourceUtils.toAdError(it) } ?: AdError.NO_FILL)
        }
        // Clearing the request means no later load callback for this ad can report a second
        // result.
        ad.request = null
    }

    override fun onInterstitialAdOpened(unitId: String) {
        adsByUnitId[unitId]?.let { it.listener?.onAdImpression(it) }
    }

    override fun onInterstitialAdReady(unitId: String) {
        val ad = adsByUnitId[unitId] ?: return
        // The entry stays in the map after success so that open, click, reward and close callbacks
        // can still reach the ad.
        ad.request?.onSuccess(ad)
        ad.request = null
    }

    override fun onInterstitialAdShowFailed(unitId: String, error: IronSourceError?) {
       val ad = adsByUnitId.remove(unitId) ?: return
        // A null error becomes NOT_READY here, whereas load failures fall back to NO_FILL.
        ad.listener?.onAdFailedToShow(ad, error?.let { IronSourceUtils.toAdError(it) } ?: AdError.NOT_READY)
    }



    // Rewarded video events are handled like their interstitial counterparts because both formats
    // share the map and the screen ad class.
    override fun onRewardedVideoAdClicked(unitId: String) =
        onInterstitialAdClicked(unitId)

    override fun onRewardedVideoAdClosed(unitId: String) =
        onInterstitialAdClosed(unitId)

    override fun onRewardedVideoAdLoadFailed(unitId: String, error: IronSourceError?) =
        onInterstitialAdLoadFailed(unitId, error)

    override fun onRewardedVideoAdLoadSuccess(unitId: String) =
        onInterstitialAdReady(unitId)

    override fun onRewardedVideoAdOpened(unitId: String) =
        onInterstitialAdOpened(unitId)

    override fun onRewardedVideoAdRewarded(unitId: String) {
        // The reward event is the only one with no interstitial counterpart.
        adsByUnitId[unitId]?.let { it.listener?.onUserEarnedReward(it) }
    }

    override fun onRewardedVideoAdShowFailed(unitId: String, error: IronSourceError?) =
        onInterstitialAdShowFailed(unitId, error)


    fun load(request: MediationScreenAdRequest): MediationAdLoader? {
        val unitId = request.unitId
        // A second request for an id still in use fails at once, and the existing ad is kept.
        if (adsByUnitId.containsKey(unitId)) {
            request.onFailure(AdError("The instance ID is already used"))
            return null
        }
        val activity = request.requireUIContext()
        // Without a UI context, it returns null before anything is registered, so the id stays
        // free.
        if (activity == null) return null

        val ad = IronSourceDemandOnlyScreenAd(request)
        // Registered before loading so that callbacks fired during the load can find the ad.
        adsByUnitId[unitId] = ad
        ad.load(activity, unitId)
        return ad
    }

    fun removeAd(ad: IronSourceDemandOnlyScreenAd): Boolean {
        // The two-argument remove deletes the entry only if the id still maps to this exact
        // instance, so an old ad cannot unregister a newer ad loaded under the same id.
        return adsByUnitId.remove(ad.unitId, ad)
    }
}
