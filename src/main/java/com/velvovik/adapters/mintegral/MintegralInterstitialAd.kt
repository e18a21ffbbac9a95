/*
 * Loads and shows one Mintegral interstitial. The constructor creates a bidding handler when the
 * request carries a bid response and a regular handler otherwise, configures it and starts
 * loading. The load result reaches the request once, through the resource load callbacks; campaign
 * success alone reports nothing. showScreen tries the bid handler first and then the regular one,
 * with any exception turned into a show failure. destroy detaches this object from whichever
 * handler exists.
 */
package com.velvovik.adapters.mintegral

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo

@Suppress("DEPRECATION")
internal class MintegralInterstitialAd(request: MediationScreenAdRequest)
    : MediationAdBase(), MediationScreenAd, MediationAdLoader, NewInterstitialListener {

    /**
     * Kept only until the first resource load result, so the request is completed at most once.
     */
    private var request: MediationScreenAdRequest? = request
    /**
     * Exactly one of handler and bidHandler is non-null after init, chosen by whether the bid
     * token is present.
     */
    private var handler: MBNewInterstitialHandler? = null
    private var bidHandler: MBBidNewInterstitialHandler? = null

    init {
        val bidToken = request.bidResponse
        if (bidToken == null) {
            // The non-bid path sets revenuePrecision to 2, and the bid path below sets it to 1.
            revenuePrecision = 2
            val newHandler = MBNewInterstitialHandler(
                request.context, MintegralUtils.getPlacementId(request), request.unitId
            )
            newHandler.setInterstitialVideoListener(this)
            // Muted playback is requested only when the global CAS setting for muted ad sounds is
            // on.
            if (CAS.settings.mutedAdSounds) newHandler.playVideoMute(1)
            MintegralUtils.applyWatermark(request, newHandler)
            // Loading starts in the constructor, and its outcome arrives through the listener
            // callbacks below.
            newHandler.load()
            handler = newHandler
        } else {
            revenuePrecision = 1
            val newHandler = MBBidNewInterstitialHandler(
                request.context, MintegralUtils.getPlacementId(request), request.unitId
            )
            newHandler.setInterstitialVideoListener(this)
            if (CAS.settings.mutedAdSounds) newHandler.playVideoMute(1)
            MintegralUtils.applyWatermark(request, newHandler)
            // The bid path loads from the bid token instead of calling load.
            newHandler.loadFromBid(bidToken)
            this.bidHandler = newHandler
        }
    }

    override fun destroy() {
        super.destroy()
        // The field is cleared and the listener detached, so the handler no longer calls back into
        // this destroyed ad.
        handler?.let {
            handler = null
            it.setInterstitialVideoListener(null)
        }
        bidHandler?.let {
            bidHandler = null
            it.setInterstitialVideoListener(null)
        }
    }

    override fun onAdClicked(ids: MBridgeIds?) {
        listener?.onAdClicked(this)
    }

    override fun onAdClose(ids: MBridgeIds?, info: RewardInfo?) {
        listener?.onAdDismissed(this)
    }

    override fun onAdCloseWithNIReward(ids: MBridgeIds?, info: RewardInfo?) {}

    override fun onAdShow(ids: MBridgeIds?) {
        listener?.onAdImpression(this)
    }

    override fun onEndcardShow(ids: MBridgeIds?) {}

    /**
     * Only onResourceLoadSuccess completes the load, so campaign success alone does not report
     * success.
     */
    override fun onLoadCampaignSuccess(ids: MBridgeIds?) {}

    override fun onResourceLoadFail(ids: MBridgeIds?, message: String?) {
        request?.onFailure(MintegralUtils.toAdError(message))
        request = null
    }

    override fun onResourceLoadSuccess(ids: MBridgeIds?) {
        // The creative id comes from whichever handler exists, with the bid handler checked first.
        creativeId = bidHandler?.creativeIdWithUnitId ?: handler?.creativeIdWithUnitId
        request?.onSuccess(this)
        request = null
    }

    override fun onShowFail(ids: MBridgeIds?, message: String?) {
        listener?.onAdFailedToShow(this, MintegralUtils.toAdError(message))
    }

    override fun onVideoComplete(ids: MBridgeIds?) {}

    override fun showScreen(listener: MediationAdListener) {
        try {
            val activity = listener.contextService.activityOrNull

            val bid = bidHandler
            // Comparing with true also covers a null bid handler, which falls through to the
            // regular handler check.
            if (bid?.isBidReady == true) {
                // The overload that takes an activity is used when the listener's context service
                // has one; otherwise the no-argument show is called.
                if (activity != null) {
                    bid.showFromBid(activity)
                } else {
                    bid.showFromBid()
                }
                return
            }
            val load = handler
            if (load?.isReady == true) {
                if (activity != null) {
                    load.show(activity)
                } else {
                    load.show()
                }
                return
            }
            // Reached when neither handler exists in a ready state.
            listener.onAdFailedToShow(this, AdError.NOT_READY)
        } catch (e: Throwable) {
            // Any throwable from the show calls is reported as a show failure built from its
            // message.
            listener.onAdFailedToShow(this, MintegralUtils.toAdError(e.message))
        }
    }
}
