/*
 * Keeps the size of a banner-type ad request on top of the native request's AdChoices and mute
 * settings. A medium rectangle or native format starts as size id 2 with MEDIUM_RECTANGLE, and any
 * other format starts as id 0 with BANNER. setAdSize changes both values and may also change the
 * format. onRequestReady copies them from another ready request, and the layout methods build view
 * parameters from them.
 */
package com.velvovik.internal.content.banner

import android.view.ViewGroup
import com.velvovik.internal.toAdaptiveLayoutParams
import com.velvovik.internal.presetLayoutParams
import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdSize

internal open class BannerAdRequest(format: AdFormat, casId: String) : NativeAdRequest(format, casId),
    MediationBannerAdRequest {

    /**
     * Size ids follow the setAdSize mapping: 0 banner, 1 leaderboard, 2 medium rectangle, 3 any
     * other closest size.
     */
    private var sizeId =
        if (format == AdFormat.MEDIUM_RECTANGLE || format == AdFormat.NATIVE) 2 else 0
    private var adSize = if (sizeId == 2) AdSize.MEDIUM_RECTANGLE else AdSize.BANNER

    final override fun getAdSize() = adSize

    final override fun getAdSizeId() = sizeId

    /**
     * Compatibility compares only the ad size, not the format or the size id.
     */
    final override fun isCompatible(request: ContentAdRequest): Boolean {
        return request is MediationBannerAdRequest && request.adSize == adSize
    }

    /**
     * super copies the native settings first, then the size and id come from the other request so
     * both build the same layout.
     */
    final override fun onRequestReady(request: ContentAdRequest) {
        super.onRequestReady(request)
        if (request is MediationBannerAdRequest) {
            adSize = request.adSize
            sizeId = request.adSizeId
        }
    }

    final override fun createAdLayout(): ViewGroup.LayoutParams {
        return adSize.presetLayoutParams(context, sizeId)
    }

    final override fun createAdaptiveAdLayout(): ViewGroup.LayoutParams {
        return adSize.toAdaptiveLayoutParams(context)
    }

    /**
     * Example: passing a medium rectangle size to a BANNER request gives id 2 and the
     * MEDIUM_RECTANGLE format, unless the size is inline. An equal size leaves the id and format
     * unchanged.
     */
    final override fun setAdSize(value: AdSize) {
        if (adSize != value) {
            adSize = value
            val bannerSize = value.findClosestSize()
            sizeId = when (bannerSize) {
                AdSize.BANNER -> 0
                AdSize.LEADERBOARD -> 1
                AdSize.MEDIUM_RECTANGLE -> 2
                else -> 3
            }
            // A native request keeps its format for any size.
            if (format != AdFormat.NATIVE) {
                format = when {
                    value.isInline -> AdFormat.INLINE_BANNER
                    sizeId == 2 -> AdFormat.MEDIUM_RECTANGLE
                    else -> AdFormat.BANNER
                }
            }
        }
    }

    final override fun onSuccess(ad: MediationBannerAd) {
        finishLoad(ad, null)
    }
}
