package com.velvovik.mediation.bidding

import com.velvovik.mediation.core.MediationAd
import org.json.JSONObject

/**
 * A win or loss notice of one bid. [winnerId] is 0 for a notice built from the winning unit,
 * [price] the clearing price, [awardedSourceId] the network awarded the impression.
 */
abstract class AuctionNotice(
    @JvmField val winnerId: Int,
    @JvmField val price: Double,
    @JvmField val awardedSourceId: Int
) {
    /** The ad the notice is about. */
    abstract val ad: MediationAd?

    /** The answer of the notice URL. */
    open fun response(json: JSONObject?) {
    }
}
