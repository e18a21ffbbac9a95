package com.velvovik.mediation.api

/** Told when a tracking URL was processed. */
interface MediationTrackingURLCallback {
    /**
     * Receives the processed URL, so one callback can serve several URLs.
     */
    fun onTrackingURLSuccess(url: String)
}
