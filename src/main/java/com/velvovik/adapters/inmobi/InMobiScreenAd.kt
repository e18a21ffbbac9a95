/*
 * Wraps an InMobi interstitial as a mediation ad. The constructor gives an InMobiRequestTracker
 * the request and this ad, passes that tracker to the interstitial, applies request extras and
 * starts loading in one of three ways. A bid request without a bid response only preloads.
 * loadAdContent later swaps the tracker's request and finishes that preload on the main thread.
 */
package com.velvovik.adapters.inmobi

import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.sdk.base.CASHandler
import com.inmobi.ads.InMobiInterstitial

internal class InMobiScreenAd(
    request: MediationScreenAdRequest,
    placement: Long
) : MediationAdBase(), MediationAdBid, MediationAdLoader {

    private val requestTracker = InMobiRequestTracker()

    private val interstitial: InMobiInterstitial

    override val bidResponse: String
        get() = "Not used"

    init {
        // The tracker gets the request and this ad before the interstitial is created and loading
        // begins, so it holds both from the first load step.
        requestTracker.setRequest(request)
        requestTracker.setAd(this)
        interstitial = InMobiInterstitial(request.context, placement, requestTracker)
        val extras = InMobiUtils.buildRequestParams(request)
        interstitial.setExtras(extras)
        val bidResponse = request.bidResponse
        // Three paths are chosen in order. A bid response string is loaded as UTF-8 bytes with
        // precision 1. A bid request without a response preloads with precision 1. Anything else
        // is a plain load with precision 2.
        if (bidResponse != null) {
            revenuePrecision = 1
            interstitial.load(bidResponse.toByteArray(Charsets.UTF_8))
        } else if (request is MediationAdBidRequest) {
            revenuePrecision = 1
            // Bid requests only preload; the content is loaded in loadAdContent
            interstitial.preloadManager.preload()
        } else {
            revenuePrecision = 2
            interstitial.load()
        }
    }

    override fun loadAdContent(
        request: MediationAdContentRequest,
        roundedFloor: Double,
        floorIndex: Int
    ) {
        // The local copy is the value captured by the posted lambda.
        val interstitial = interstitial
        // The tracker's request is replaced by the content request's screen-ad form before
        // loading, so the finished preload is tied to that request and not the original bid
        // request.
        requestTracker.setRequest(request.forScreenAd())
        CASHandler.main { interstitial.preloadManager.load() }
    }

    override fun noticeLoss(winnerPrice: Int, floor: Double, reason: Int) {
    }
}
