/*
 * Runs one bidding unit's auction through the shared BidAdUnit flow and reports the outcome on the
 * unit. The request's unit id is copied from the unit on creation. requestBid then hands the unit
 * to the request builder before the base class sends the bid. Results arrive either as a loaded ad
 * in onAdLoadSuccess or as an HTTP reply in onReceiveHttpResponse. The reply is parsed, price and
 * creative id are stored on the unit, and the builder is finished or failed.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.logChunked
import com.velvovik.internal.noBidReason
import com.velvovik.internal.parseBidResponse
import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.internal.http.HttpResponse
import com.velvovik.internal.http.HttpResponseListener
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.cleversolutions.ads.AdError
import com.velvovik.mediation.debug

internal class BiddingUnitRequest(val unit: BiddingUnit, request: ContentAdRequest)
    : BidAdUnit(unit.networkInfo as MediationUnitInfo, request), HttpResponseListener {

    init {
        this.request.unitId = unit.unitId
    }

    override fun requestBid(mainRequest: ContentAdRequest, auctionId: String, floor: Double) {
        // The request must be a BidRequestBuilder here; any other type throws ClassCastException.
        val builder = request as BidRequestBuilder
        builder.biddingUnit = unit
        // Set to 1 for each bid; a loaded ad without a bid wrapper later overwrites it with its
        // own precision.
        unit.revenuePrecision = 1
        super.requestBid(mainRequest, auctionId, floor)
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        // A bid-wrapped ad is reported as the unit itself. An agent becomes the unit's loaded ad,
        // with this object as the request's load callback. Any other ad first has its price,
        // creative id and precision copied onto the unit.
        if (ad is MediationAdBid)
            super.onAdLoadSuccess(request, unit)
        else if (ad is MediationAgent) {
            val adRequest = request as ContentAdRequest
            adRequest.setLoadCallback(this)
            unit.loadAdRequest = adRequest
            unit.onLoaded(ad)
        } else {
            unit.activeAd = ad
            unit.bid = BidResponse(ad.costPerMille)
            unit.creativeId = ad.creativeId
            unit.revenuePrecision = ad.revenuePrecision
            super.onAdLoadSuccess(request, unit)
        }
    }

    override fun onReceiveHttpResponse(response: HttpResponse) {
        val json = response.getJson()
        val code = response.code
        // Status codes are checked before response.error, so a 204 is a no-fill and a 400 an
        // invalid request even when an error is also set.
        when {
            code == 204 -> {
                request.onFailure(AdError.NO_FILL)
            }
            code == 400 -> {
                request.onFailure(AdError(10, "Invalid Bid request"))
            }
            response.error != null -> {
                request.onFailure(AdError(0, response.error.toString()))
                // The body of a failed response is logged only with dev logs on and a non-empty
                // JSON object.
                if (json != null && MediationAdFactory.isDevLogsEnabled && json.length() > 0)
                    logChunked("Response", json.toString())
            }
            json == null || json.length() == 0 -> {
                debug(this, "Bid Response with empty json body", Log.VERBOSE)
                request.onFailure(AdError.NO_FILL)
            }
            else -> {
                val builder = request as BidRequestBuilder
                // A parse exception is logged and treated like no bid, so the failure reason is
                // then read from the same JSON.
                val bid = try {
                    json.parseBidResponse(builder.auctionId)
                } catch (e: Throwable) {
                    debug(this, "Create bid response ${Log.getStackTraceString(e)}", Log.ERROR)
                    null
                }
                if (bid == null) {
                    val error = json.noBidReason()
                    builder.onFailure(AdError(0, error))
                } else {
                    unit.bid = bid
                    unit.creativeId = bid.creativeID
                    builder.finishLoad(unit, null)
                }
            }
        }
    }

}
