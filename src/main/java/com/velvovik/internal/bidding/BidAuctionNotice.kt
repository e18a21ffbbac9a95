/*
 * Carries an auction outcome to a BiddingUnit. run and sendNotice pass the notice to the unit only
 * while it holds a bid, and the unit's HTTP reply comes back through onReceiveHttpResponse. A
 * reply without JSON is turned into an object holding the error and status code, and an exception
 * while sending becomes an error object. Both cases end in response, which only logs.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.http.HttpResponse
import com.velvovik.internal.http.HttpResponseListener
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.bidding.AuctionNotice
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.mediation.core.MediationAd
import org.json.JSONObject

internal class BidAuctionNotice(
    winnerId: Int,
    price: Double,
    awardedSourceId: Int,
    val unit: BiddingUnit?
) : AuctionNotice(winnerId, price, awardedSourceId), Runnable, HttpResponseListener {

    /**
     * The secondary constructor sets winnerId to 0 and keeps the given unit.
     */
    constructor(winner: BiddingUnit, price: Double, awardedSourceId: Int)
            : this(0, price, awardedSourceId, winner)


    override val ad: MediationAd?
        get() = unit?.activeAd

    override fun onReceiveHttpResponse(response: HttpResponse) {
        response(
            response.json
                ?: JSONObject().put("error", response.error.toString()).put("code", response.code)
        )
    }

    override fun response(json: JSONObject?) {
        val unit = unit ?: return
        if (json != null && unit.isDebugLogEnabled(Log.VERBOSE)) {
            unit.debug("Notice response: $json", Log.VERBOSE)
        }
    }

    override fun run() {
        unit?.let { sendNotice(it) }
    }

    fun sendNotice(unit: BiddingUnit) {
        try {
            if (unit.bid != null) {
                unit.sendNotice(this)
            }
        } catch (ex: Throwable) {
            response(JSONObject().put("error", ex.toString()))
        }
    }

}
