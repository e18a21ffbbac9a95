package com.velvovik.mediation.api

import com.cleversolutions.ads.AdError

/** Receives the result of an adapter's initialization. */
interface MediationInitAdCallback {
    fun onInitAdSuccess()

    /**
     * The error tells why the adapter could not initialize.
     */
    fun onInitAdFailure(error: AdError)
}
