package com.velvovik.mediation.core

/** A request for a bid of a network. */
interface MediationAdBidRequest : MediationAdUnitRequest {
    /**
     * Reports the network's bid. Its content loads later, only if it wins.
     */
    fun onSuccess(bid: MediationAdBid)
}
