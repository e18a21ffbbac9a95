/*
 * Wraps one Madex interstitial or rewarded placement as a CAS screen ad. The constructor records
 * the loader in a shared map as the newest for its ad type and placement. SDK callbacks arrive
 * through both listener interfaces and are filtered by placement name. Load results go once to the
 * pending request, and later events go to the show listener. destroy frees the SDK ad only while
 * this loader is still the newest map entry.
 */
package com.velvovik.adapters.madex

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.mediation.core.MediationSingleAdBase
import dortanex.tech.core.AdPayload
import dortanex.tech.core.DortanexCore
import dortanex.tech.core.InterstitialListener
import dortanex.tech.core.RewardedListener
import dortanex.tech.unfiled.AdException
import java.util.concurrent.ConcurrentHashMap

/**
 * A Madex interstitial (ad type 1) or rewarded ad (3). The SDK keeps one listener per ad type, so
 * callbacks about another placement are ignored.
 */
internal class FullscreenAdLoader(
    request: MediationScreenAdRequest,
    private val adType: Int
) : MediationSingleAdBase(), MediationScreenAd, InterstitialListener, RewardedListener {

    // Pending load request, cleared once the load has finished
    private var request: MediationScreenAdRequest? = request

    init {
        sourceId = 21
        unitId = request.unitId
        costPerMille = request.floor
        // The key joins ad type and placement, e.g. "3/main" for a rewarded placement named main,
        // so an interstitial and a rewarded ad with the same unit id get separate entries.
        latest["$adType/$unitId"] = this
    }

    private fun isOwn(payload: AdPayload?) = payload?.placementName == unitId

    /**
     * The request is cleared before it is notified, so a repeated load callback stops at the null
     * check and the request hears only one result.
     */
    private fun loaded(payload: AdPayload?) {
        if (!isOwn(payload)) return
        val request = request ?: return
        this.request = null
        request.onSuccess(this)
    }

    private fun loadFailed(payload: AdPayload?, error: AdException?) {
        if (!isOwn(payload)) return
        val request = request ?: return
        this.request = null
        request.onFailure(ErrorMapper.toAdError(error))
    }

    /**
     * One SDK shown event reports both the show and the impression.
     */
    private fun shown(payload: AdPayload?) {
        if (!isOwn(payload)) return
        listener?.onAdShowed(this)
        listener?.onAdImpression(this)
    }

    private fun showFailed(payload: AdPayload?, error: AdException?) {
        if (isOwn(payload)) listener?.onAdFailedToShow(this, ErrorMapper.toAdError(error))
    }

    private fun closed(payload: AdPayload?) {
        if (isOwn(payload)) listener?.onAdDismissed(this)
    }

    override fun showScreen(listener: MediationAdListener) {
        // Without a UI context nothing is shown and no callback fires from here.
        val activity = listener.requireUIContext(this) ?: return
        DortanexCore.showAd(activity, adType, unitId)
    }

    /** Only the newest loader of the placement destroys the SDK's ad, which a new load reuses. */
    override fun destroy() {
        // remove(key, this) succeeds only if the map still holds this loader, so an older loader's
        // destroy leaves alone the SDK ad that a newer loader uses.
        if (latest.remove("$adType/$unitId", this)) DortanexCore.destroyAd(adType, unitId)
        super.destroy()
    }

    override fun onInterstitialLoaded(payload: AdPayload?) = loaded(payload)

    override fun onInterstitialLoadFail(payload: AdPayload?, error: AdException?) = loadFailed(payload, error)

    override fun onInterstitialShown(payload: AdPayload?) = shown(payload)

    override fun onInterstitialShowFailed(payload: AdPayload?, error: AdException?) = showFailed(payload, error)

    override fun onInterstitialClosed(payload: AdPayload?) = closed(payload)

    override fun onRewardedLoaded(payload: AdPayload?) = loaded(payload)

    override fun onRewardedLoadFail(payload: AdPayload?, error: AdException?) = loadFailed(payload, error)

    override fun onRewardedShown(payload: AdPayload?) = shown(payload)

    override fun onRewardedShowFailed(payload: AdPayload?, error: AdException?) = showFailed(payload, error)

    /**
     * Video start and completion are ignored, and the reward comes only from onUserRewarded.
     */
    override fun onRewardedVideoStarted(payload: AdPayload?) {
    }

    override fun onRewardedVideoCompleted(payload: AdPayload?) {
    }

    override fun onUserRewarded(payload: AdPayload?) {
        if (isOwn(payload)) listener?.onUserEarnedReward(this)
    }

    override fun onRewardedClosed(payload: AdPayload?) = closed(payload)

    companion object {
        private val latest = ConcurrentHashMap<String, FullscreenAdLoader>()
    }
}
