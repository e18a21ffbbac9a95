package com.velvovik.mediation.core

/** The request that loads the content of a winning bid. */
interface MediationAdContentRequest : MediationAdUnitRequest {
    /**
     * Starts loading the content of the winning bid.
     */
    fun loadAdContent()

    fun setParameter(key: String, value: Any?)
}
