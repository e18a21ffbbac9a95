/*
 * Helpers that turn mediation banner requests into Pangle banner sizes, map Pangle error codes to
 * mediation errors, and pass user data to the Pangle config.
 */
package com.velvovik.adapters.pangle

import com.bytedance.sdk.openadsdk.api.PangleAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.velvovik.mediation.core.MediationAdRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.cleversolutions.ads.AdError

internal fun MediationBannerAdRequest.toPagBannerSize(): PAGBannerSize {
    return when {
        // Adaptive takes priority over inline. Only a fixed size reaches the id table, where id 2
        // gives 300x250 and any unlisted id gives 320x50.
        adSize.isAdaptive -> PAGBannerSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
            context, adSize.width
        )
        adSize.isInline -> PAGBannerSize.getInlineAdaptiveBannerAdSize(
            adSize.width, adSize.height
        )
        else -> when (adSizeId) {
            1 -> PAGBannerSize.BANNER_W_728_H_90
            2 -> PAGBannerSize.BANNER_W_300_H_250
            else -> PAGBannerSize.BANNER_W_320_H_50
        }
    }
}

/**
 * Codes from 40000 through 50000 inclusive keep their message under code 10. An unlisted code such
 * as 7 with message "x" gives code 0 and "x Code: 7".
 */
internal fun toAdError(code: Int, message: String?) = when (code) {
    20001,
    -16 -> AdError.NO_FILL
    -2 -> AdError.NO_CONNECTION
    601,
    602 -> AdError.NO_CONNECTION
    -11 -> AdError.EXPIRED
    10000 -> AdError.NOT_INITIALIZED
    in 40000..50000 -> AdError(10, message)
    else -> AdError(0, "$message Code: $code")
}

/**
 * A null request silently ignores the failure.
 */
internal fun MediationAdUnitRequest?.onFailure(code: Int, message: String?) {
    if (this == null) return
    onFailure(toAdError(code, message))
}

fun MediationAdRequest.applyUserData() {
    val userData = getStrParameter("pag_config_user_data") ?: return
    PAGConfig.setUserData(userData)
}

fun MediationAdRequest.validateAd(ad: PangleAd) {
}
