package com.velvovik.adapters.applovin.core

import com.applovin.mediation.nativeAds.MaxNativeAd
import com.velvovik.mediation.MediationNativeAdContent

/**
 * A CAS native ad handed to MAX as a MaxNativeAd; the MAX-mode content reads the wrapped CAS
 * content back through nativeContent().
 */
internal class ApplovinNativeAd(private val content: MediationNativeAdContent) : MaxNativeAd(
    content.headline, content.body, content.advertiser, content.callToAction, content.starRating,
    null, null, null, null, content.mediaContentAspectRatio
) {
    /**
     * The same content given to the constructor; the MAX fields were copied from it then.
     */
    fun nativeContent(): MediationNativeAdContent = content
}
