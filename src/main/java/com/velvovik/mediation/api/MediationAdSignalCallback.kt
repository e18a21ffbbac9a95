package com.velvovik.mediation.api

import com.cleversolutions.ads.AdError

/** Receives the bidding signals of a network. */
interface MediationAdSignalCallback {
    /**
     * The network's bidding signals, given as one string.
     */
    fun onSignalAdSuccess(signalData: String)

    fun onSignalAdFailure(error: AdError)
}
