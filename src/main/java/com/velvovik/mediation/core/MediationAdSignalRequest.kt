package com.velvovik.mediation.core

/** A request for the bidding signals of a network. */
interface MediationAdSignalRequest : MediationAdUnitRequest {
    fun onSuccess(signalsData: String)
}
