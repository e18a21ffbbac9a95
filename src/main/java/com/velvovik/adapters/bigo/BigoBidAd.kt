/*
 * Bridges a Bigo ad load into the mediation bidding flow, with subclasses supplying
 * createMediationAd and deliverAd. The SDK answers through onAdLoaded or onError, and the pending
 * request is cleared on the first answer, so a later load callback has its ad destroyed. For a bid
 * request the loaded ad and its AdBid are held until the auction ends. loadAdContent then reports
 * the win and delivers the held ad, while noticeLoss reports the loss. A plain request skips the
 * auction and is delivered at once.
 */
package com.velvovik.adapters.bigo

import android.util.Log
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.debug
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import sg.bigo.ads.api.Ad
import sg.bigo.ads.api.AdBid
import sg.bigo.ads.api.AdLoadListener
import sg.bigo.ads.api.AdError as BigoAdError

abstract class BigoBidAd(request: MediationAdUnitRequest) : MediationAdBase(), AdLoadListener, MediationAdBid,
    MediationAdLoader {

    private var bid: AdBid? = null
    private var bidResponse: String? = null
    private var loadedAd: MediationAd? = null

    /**
     * Held until the first SDK callback; null afterwards marks the request as already answered.
     */
    private var request: MediationAdUnitRequest? = request

    /**
     * Gives the network name passed to Bigo win and loss notices: ids 1, 5 and 14 get fixed names,
     * 32 sends null, and any other id uses the AdNetwork display name.
     */
    private fun toNetworkName(networkId: Int): String? {
        return when (networkId) {
            1 -> "Liftoff"
            5 -> "Applovin"
            14 -> "ironSource"
            32 -> null
            else -> AdNetwork.getDisplayName(networkId)
        }
    }

    abstract fun createMediationAd(ad: Ad): MediationAd

    abstract fun deliverAd(request: MediationAdUnitRequest, mediationAd: MediationAd)

    override fun destroy() {
        super.destroy()
        bid = null
        loadedAd = null
    }

    final override fun getBidResponse(): String? {
        return bidResponse
    }

    final override fun isExpired(): Boolean {
        // A null loadedAd yields true, since null != false, so an unloaded or destroyed instance
        // always counts as expired.
        return super.isExpired() || loadedAd?.isExpired() != false
    }

    final override fun loadAdContent(request: MediationAdContentRequest, price: Double, networkId: Int) {
        // Both the bid and the held ad are set only by a successful bid load in onAdLoaded; after
        // destroy either check fails the request.
        val bid = bid
        if (bid == null) {
            request.onFailure(AdError(0, "Bid client is null"))
            return
        }
        val loadedAd = loadedAd
        if (loadedAd == null) {
            request.onFailure(AdError(0, "Bid Ad is null"))
            return
        }
        bid.notifyWin(price, toNetworkName(networkId))
        deliverAd(request, loadedAd)
    }

    final override fun noticeLoss(lossCode: Int, price: Double, networkId: Int) {
        val bid = bid
        if (bid == null) {
            Log.e("CAS.AI", "Bigo Bid client is null")
            return
        }
        // Map the mediation loss code to a Bigo loss reason
        val reason = when (lossCode) {
            // For example, loss code 102 is sent as reason 101, and any unlisted code such as 5 is
            // sent as reason 1.
            100 -> 100
            101, 102, 103 -> 101
            else -> 1
        }
        bid.notifyLoss(price, toNetworkName(networkId), reason)
    }

    final override fun onAdLoaded(ad: Ad) {
        val request = request
        // Cleared before any branch, so a second load callback finds null and destroys its ad.
        this.request = null
        if (request == null) {
            // Request already completed; release the late ad
            try {
                ad.destroy()
            } catch (e: Throwable) {
            }
            return
        }

        val bidRequest = request is MediationAdBidRequest
        if (bidRequest) {
            val price = ad.bid?.price
            if (price == null) {
                // No bid price: the placement does not support bidding
                try {
                    ad.destroy()
                } catch (e: Throwable) {
                    debug(request, "Destroy ad failed " + Log.getStackTraceString(e), 5)
                }
                (request as MediationAdBidRequest).onFailure(AdError(10, "Not bidding placement"))
                return
            }

            bidResponse = "Not used"
            this.bid = ad.bid
            // The stored price and precision are copied onto the created ad below, before
            // onSuccess hands this bid to the auction.
            revenuePrecision = 1
            costPerMille = price
        }

        val mediationAd = createMediationAd(ad)
        creativeId = ad.creativeId
        mediationAd.creativeId = creativeId
        if (bidRequest) {
            loadedAd = mediationAd
            mediationAd.revenuePrecision = revenuePrecision
            mediationAd.costPerMille = costPerMille
            (request as MediationAdBidRequest).onSuccess(this)
        } else {
            deliverAd(request, mediationAd)
        }
    }

    final override fun onError(error: BigoAdError) {
        val request = request
        if (request != null) {
            request.onFailure(BigoErrorConverter.toCASError(error))
        }
        this.request = null
    }

}
