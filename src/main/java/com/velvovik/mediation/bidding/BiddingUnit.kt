package com.velvovik.mediation.bidding

import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdUnitRequest

/** A bid unit of the obsolete adapter API. */
abstract class BiddingUnit(val networkInfo: MediationInfo) : MediationAdBase(), MediationAdBid, DebugUnit {

    /** The bid of the last request; null without a bid. */
    @Volatile
    var bid: BidResponse? = null

    /** The ad loaded for the bid. */
    @Volatile
    var activeAd: MediationAd? = null

    /** The request that loads the content of the bid. */
    @Volatile
    var loadAdRequest: MediationAdUnitRequest? = null

    /**
     * Bid units log under their network's identifier rather than the class name.
     */
    override val logTag: String
        get() = networkInfo.identifier

    /**
     * The markup of the last bid. Null when there is no bid.
     */
    override fun getBidResponse(): String? = bid?.adm

    /** The agent that loads the bid's content; it reports through [loadAdRequest]. */
    abstract fun onLoaded(agent: MediationAgent)

    /** Sends the notice to the network and answers through AuctionNotice.response. */
    abstract fun sendNotice(notice: AuctionNotice)
}
