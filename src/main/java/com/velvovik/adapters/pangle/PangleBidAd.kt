/*
 * Base class for Pangle ads that bid. Pangle's load callback goes to handleBid. If the request
 * already carries a bid response, handleBid delivers the ad straight away at the request floor.
 * Otherwise it places a bid priced from the ad's "price" extra and keeps the ad in bidClient.
 * After a bid, loadAdContent reports the win and wraps the ad, and noticeLoss reports the loss.
 * handleBid and onError both clear bidRequest, so the request gets at most one answer.
 */
package com.velvovik.adapters.pangle

import android.util.Log
import com.bytedance.sdk.openadsdk.api.PAGClientBidding
import com.bytedance.sdk.openadsdk.api.PAGLoadListener
import com.bytedance.sdk.openadsdk.api.PangleAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import java.util.Locale

abstract class PangleBidAd(bidRequest: MediationAdBidRequest?) : MediationAdBase(), PAGLoadListener<PangleAd>, MediationAdBid {

    private var bidClient: PangleAd? = null
    private var bidRequest: MediationAdBidRequest? = bidRequest

    final override fun getBidResponse(): String = "Not used"

    /**
     * With no stored bid client the ad counts as expired. This covers an ad that has not bid yet,
     * one that fell back to direct delivery, and one that was destroyed.
     */
    final override fun isExpired() = super.isExpired() || bidClient == null

    /**
     * This needs a bid from handleBid. The win is reported with the clearing price before the ad
     * is wrapped and handed over.
     */
    final override fun loadAdContent(request: MediationAdContentRequest, price: Double, index: Int) {
        val ad = bidClient
        if (ad == null) {
            request.onFailure(AdError(0, "Bid client is null"))
            return
        }
        (ad as PAGClientBidding).win(price)
        dispatchAd(request, ad)
    }

    final override fun noticeLoss(reason: Int, price: Double, winnerId: Int) {
        val ad = bidClient ?: run {
            Log.e("CAS.AI", "Bigo Bid client is null")
            return
        }
        // Maps the winning network id to the platform name that Pangle's loss notice takes. Any
        // other id falls back to the network's display name in lower case.
        val winnerPlatform = when (winnerId) {
            0 -> "admob"
            9 -> "fan"
            14 -> "is"
            5 -> "applovin"
            else -> AdNetwork.getDisplayName(winnerId).lowercase(Locale.ENGLISH)
        }
        // Codes 100 and 2 pass through unchanged, 102 and 103 both become "102", and any other
        // value, such as 5, becomes "1".
        val reasonCode = when (reason) {
            100 -> "100"
            2 -> "2"
            102, 103 -> "102"
            else -> "1"
        }
        (ad as PAGClientBidding).loss(price, reasonCode, winnerPlatform)
    }

    override fun onAdLoaded(ad: PangleAd?) {
        handleBid(ad)
    }

    final override fun onError(code: Int, message: String?) {
        bidRequest?.onFailure(code, message)
        bidRequest = null
    }

    fun handleBid(ad: PangleAd?) {
        // The request is taken and cleared first, so a second callback or a later error finds
        // nothing and does nothing.
        val request = bidRequest ?: return
        bidRequest = null
        if (ad == null) {
            request.onFailure(AdError.NO_FILL)
            return
        }
        request.validateAd(ad)
        // A request that already has a bid response is not bid on again. The ad is priced at the
        // request floor and delivered at once, with no bid client stored.
        if (request.bidResponse != null) {
            costPerMille = request.floor
            revenuePrecision = 1
            return dispatchAd(request, ad)
        }
        // An ad without a numeric "price" extra cannot take part in bidding, so the request fails.
        val extra = ad.getExtraInfo("price") as? Number
        if (extra == null) {
            request.onFailure(AdError(10, "Not bidding placement"))
            return
        }
        costPerMille = extra.toDouble()
        revenuePrecision = 1
        bidClient = ad
        creativeId = ad.getExtraInfo("tag_id")?.toString()
        request.onSuccess(this)
    }

    private fun dispatchAd(request: MediationAdUnitRequest, ad: PangleAd) {
        // Each wrapper copies this bid's creative id, price and precision. Banners go to the
        // banner request; interstitial, rewarded and app open ads go to the screen request; native
        // ads go to the native request. Any other type fails with code 10.
        when (ad) {
            is PAGBannerAd -> {
                val loadedAd = PangleBannerAd(ad)
                loadedAd.creativeId = creativeId
                loadedAd.revenuePrecision = revenuePrecision
                loadedAd.costPerMille = costPerMille
                request.forBannerAd().onSuccess(loadedAd)
            }
            is PAGInterstitialAd -> {
                val loadedAd = PangleInterstitialAd(ad)
                loadedAd.creativeId = creativeId
                loadedAd.revenuePrecision = revenuePrecision
                loadedAd.costPerMille = costPerMille
                request.forScreenAd().onSuccess(loadedAd)
            }
            is PAGRewardedAd -> {
                val loadedAd = PangleRewardedAd(ad)
                loadedAd.creativeId = creativeId
                loadedAd.revenuePrecision = revenuePrecision
                loadedAd.costPerMille = costPerMille
                request.forScreenAd().onSuccess(loadedAd)
            }
            is PAGAppOpenAd -> {
                val loadedAd = PangleAppOpenAd(ad)
                loadedAd.creativeId = creativeId
                loadedAd.revenuePrecision = revenuePrecision
                loadedAd.costPerMille = costPerMille
                request.forScreenAd().onSuccess(loadedAd)
            }
            is PAGNativeAd -> {
                val loadedAd = PangleNativeAd(ad)
                loadedAd.creativeId = creativeId
                loadedAd.revenuePrecision = revenuePrecision
                loadedAd.costPerMille = costPerMille
                request.forNativeAd().onSuccess(loadedAd)
            }
            else -> request.onFailure(AdError(10, "Loaded not supported ad type ${ad.javaClass}"))
        }
    }

    override fun destroy() {
        super.destroy()
        bidClient = null
    }
}
