/*
 * Loads and shows a Mintegral rewarded video for one mediation request. Loading starts in the
 * constructor: a request that carries a bid response gets a bid handler loaded from that response,
 * otherwise a plain handler is loaded, so exactly one handler field is set. SDK callbacks arrive
 * on this object, which reports the load result once, forwards clicks and impressions, and on
 * close grants the reward before dismissal. showScreen picks whichever handler is ready, and
 * destroy detaches this listener from any handler that exists.
 */
package com.velvovik.adapters.mintegral

import android.app.Activity
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.mbridge.msdk.out.MBBidRewardVideoHandler
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener

class MintegralRewardedAd(request: MediationScreenAdRequest) : MediationAdBase(),
    MediationScreenAd, MediationAdLoader, RewardVideoListener {

    /**
     * Set to null after the first load result, so a repeated success or failure callback is
     * ignored.
     */
    private var request: MediationScreenAdRequest? = request
    private var rewardVideoHandler: MBRewardVideoHandler? = null
    private var bidRewardVideoHandler: MBBidRewardVideoHandler? = null

    init {
        val bidResponse = request.getBidResponse()
        val placementId = MintegralUtils.getPlacementId(request)
        val unitId = request.getUnitId()
        if (bidResponse != null) {
            val handler = MBBidRewardVideoHandler(request.getContext(), placementId, unitId)
            handler.setRewardVideoListener(this)
            // Muting and the watermark are applied before the load call in both branches.
            if (CAS.settings.mutedAdSounds) {
                handler.playVideoMute(1)
            }
            MintegralUtils.applyWatermark(request, handler)
            handler.loadFromBid(bidResponse)
            bidRewardVideoHandler = handler
        } else {
            val handler = MBRewardVideoHandler(request.getContext(), placementId, unitId)
            handler.setRewardVideoListener(this)
            if (CAS.settings.mutedAdSounds) {
                handler.playVideoMute(1)
            }
            MintegralUtils.applyWatermark(request, handler)
            handler.load()
            rewardVideoHandler = handler
        }
    }

    override fun destroy() {
        super.destroy()
        rewardVideoHandler?.let {
            // Each existing handler is dropped and no longer calls back into this object.
            rewardVideoHandler = null
            it.setRewardVideoListener(null)
        }
        bidRewardVideoHandler?.let {
            bidRewardVideoHandler = null
            it.setRewardVideoListener(null)
        }
    }

    override fun onVideoLoadSuccess(ids: MBridgeIds?) {
        // The creative id comes from the bid handler when present, otherwise from the plain
        // handler.
        val creative = bidRewardVideoHandler?.getCreativeIdWithUnitId()
            ?: rewardVideoHandler?.getCreativeIdWithUnitId()
        setCreativeId(creative)
        request?.onSuccess(this)
        request = null
    }

    /**
     * Only onVideoLoadSuccess completes the request; this callback is ignored.
     */
    override fun onLoadSuccess(ids: MBridgeIds?) = Unit

    override fun onVideoLoadFail(ids: MBridgeIds?, error: String?) {
        request?.onFailure(MintegralUtils.toAdError(error))
        request = null
    }

    override fun onVideoAdClicked(ids: MBridgeIds?) {
        listener?.onAdClicked(this)
    }

    override fun onAdShow(ids: MBridgeIds?) {
        listener?.onAdImpression(this)
    }

    override fun onAdClose(ids: MBridgeIds?, info: RewardInfo) {
        // With no listener attached, neither the reward nor the dismissal is reported.
        val listener = listener ?: return
        // The reward is granted only for a completed view, and always before dismissal is
        // reported.
        if (info.isCompleteView) {
            listener.onUserEarnedReward(this)
        }
        listener.onAdDismissed(this)
    }

    /**
     * Uses a ready bid handler first, then a ready plain handler, and reports NOT_READY when
     * neither is ready; the activity from the listener's context service is passed when available,
     * otherwise the no-argument show is used.
     */
    override fun showScreen(listener: MediationAdListener) {
        try {
            val activity = listener.getContextService().getActivityOrNull()
            val bidHandler = bidRewardVideoHandler
            if (bidHandler != null && bidHandler.isBidReady()) {
                if (activity != null) {
                    bidHandler.showFromBid(activity)
                } else {
                    bidHandler.showFromBid()
                }
            } else {
                val handler = rewardVideoHandler
                if (handler != null && handler.isReady()) {
                    if (activity != null) {
                        handler.show(activity)
                    } else {
                        handler.show()
                    }
                } else {
                    listener.onAdFailedToShow(this, AdError.NOT_READY)
                }
            }
        } catch (e: Throwable) {
            // Any thrown error becomes a show failure; a null message maps to NO_FILL through
            // toAdError.
            listener.onAdFailedToShow(this, MintegralUtils.toAdError(e.message))
        }
    }

    override fun onShowFail(ids: MBridgeIds?, error: String?) {
        listener?.onAdFailedToShow(this, MintegralUtils.toAdError(error))
    }

    override fun onVideoComplete(ids: MBridgeIds?) = Unit

    override fun onEndcardShow(ids: MBridgeIds?) = Unit
}
