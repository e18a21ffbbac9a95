package com.velvovik.mediation.core

/** A request for a fullscreen ad. */
interface MediationScreenAdRequest : MediationAdUnitRequest {
    fun onSuccess(ad: MediationScreenAd)
}
