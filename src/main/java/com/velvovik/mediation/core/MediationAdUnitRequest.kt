package com.velvovik.mediation.core

import com.velvovik.sdk.AdFormat

/** A request for one ad unit. An empty [unitId] means the request was released. */
interface MediationAdUnitRequest : MediationAdRequest {
    val format: AdFormat

    /**
     * Empty once the request is released. Check it before reporting a late result.
     */
    val unitId: String

    /**
     * The lowest price the unit accepts.
     */
    val floor: Double

    /** The bid markup to load; null for a waterfall load. */
    val bidResponse: String?

    fun forBannerAd(): MediationBannerAdRequest

    fun forNativeAd(): MediationNativeAdRequest

    fun forScreenAd(): MediationScreenAdRequest

    /**
     * The unit id setting "<format field>_<key>"; a missing id is reported through onFailure
     * when required.
     */
    fun getUnitId(key: String, required: Boolean, format4View: Boolean): String?
}
