/*
 * Wraps a LevelPlay rewarded ad as a full-screen mediation ad whose load starts in the
 * constructor. The pending request is resolved once by the first load callback, and LevelPlay show
 * events are mapped onto the mediation listener as clicked, dismissed, failed to show, showed and
 * reward earned. The global impression listener is added only in showScreen and removed in
 * destroy, so impression data is applied only after a show has been attempted. The auction id and
 * attached ad follow the most recent load or ad info change.
 */
package com.velvovik.adapters.ironsource

import com.velvovik.adapters.ironsource.core.AdapterHelper
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import com.unity3d.mediation.rewarded.LevelPlayReward
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener

class RewardedAdAdapter(
    request: MediationScreenAdRequest
) : MediationAdBase(), MediationAdLoader, MediationScreenAd,
    LevelPlayRewardedAdListener, LevelPlayImpressionDataListener {

    private val rewardedAd: LevelPlayRewardedAd
    /**
     * Nulled once a load outcome has been reported, so that later callbacks leave the request
     * alone.
     */
    private var pendingRequest: MediationScreenAdRequest? = request
    private var auctionId: String = ""
    private var loadedAd: MediationAd? = null

    init {
        AdapterHelper.createAdapter(request)

        // With a floor above zero, a config carrying the bid floor is built; otherwise the default
        // constructor is used.
        this.rewardedAd = if (request.floor > 0) {
            val config = LevelPlayRewardedAd.Config.Builder()
                .setBidFloor(request.floor)
                .build()
            LevelPlayRewardedAd(request.unitId, config)
        } else {
            LevelPlayRewardedAd(request.unitId)
        }
        // The listener is set before loadAd so the load result is not missed.
        this.rewardedAd.setListener(this)

        this.rewardedAd.loadAd()
    }

    /**
     * Removes the impression listener that showScreen registered; the LevelPlay rewarded object
     * itself is not touched here.
     */
    override fun destroy() {
        super.destroy()
        LevelPlay.removeImpressionDataListener(this)
    }

    override fun onAdClicked(adInfo: LevelPlayAdInfo) {
        listener?.onAdClicked(this)
    }

    override fun onAdClosed(adInfo: LevelPlayAdInfo) {
        listener?.onAdDismissed(this)
    }

    override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
        listener?.onAdFailedToShow(this, IronSourceUtils.toAdError(error))
    }

    override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
        listener?.onAdShowed(this)
    }

    /**
     * When LevelPlay swaps the ad, the auction id and the attached ad info are refreshed so later
     * impressions match the current ad.
     */
    override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {
        auctionId = adInfo.auctionId
        IronSourceUtils.applyAdInfo(this, adInfo, loadedAd)
    }

    override fun onAdLoadFailed(error: LevelPlayAdError) {
        // The safe call turns failures that arrive after the request was resolved into no-ops;
        // unlike the banner, no AdapterHelper release happens here.
        pendingRequest?.onFailure(IronSourceUtils.toAdError(error))
        pendingRequest = null
    }

    override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
        auctionId = adInfo.auctionId
        val request = pendingRequest ?: return
        pendingRequest = null

        // The attached ad is stored for use by impression and ad info updates.
        loadedAd = AdapterHelper.attachAd(this, request, adInfo)
        request.onSuccess(this)
    }

    override fun onAdRewarded(reward: LevelPlayReward, adInfo: LevelPlayAdInfo) {
        // The reward amount and name are not passed on; only the event is.
        listener?.onUserEarnedReward(this)
    }

    override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
        IronSourceUtils.applyImpressionData(this, impressionData, auctionId, loadedAd)
    }

    override fun showScreen(listener: MediationAdListener) {
        // Without a UI context the show is dropped silently, with no listener call and no
        // impression listener registered.
        val activity = listener.requireUIContext(this) ?: return
        // Impression listening starts only here, so loaded but never shown ads receive no
        // impression data.
        LevelPlay.addImpressionDataListener(this)
        rewardedAd.showAd(activity)
    }
}
