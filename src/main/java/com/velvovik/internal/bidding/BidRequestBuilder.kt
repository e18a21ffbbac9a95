package com.velvovik.internal.bidding

import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.sdk.AdFormat

/**
 * The request of a client bid: it carries the auction id (the impression id the bid answers)
 * and, for a legacy bidding unit, that unit; a bid ends the request like loaded content.
 */
internal class BidRequestBuilder(format: AdFormat, casId: String) :
    NativeAdRequest(format, casId), MediationAdBidRequest {

    @JvmField
    var auctionId: String = ""

    @JvmField
    var biddingUnit: BiddingUnit? = null

    override fun onSuccess(bid: MediationAdBid) {
        // The bid goes to finishLoad as the loaded result with no error, the same path loaded
        // content takes.
        finishLoad(bid, null)
    }
}
