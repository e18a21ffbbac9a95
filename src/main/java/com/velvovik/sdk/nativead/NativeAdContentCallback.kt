package com.velvovik.sdk.nativead

import com.cleversolutions.ads.AdError
import com.velvovik.sdk.AdContentInfo

/** Results of a native ad load and events of the loaded ads. */
interface NativeAdContentCallback {
    fun onNativeAdLoaded(ad: NativeAdContent, info: AdContentInfo)

    fun onNativeAdFailedToLoad(error: AdError)

    fun onNativeAdClicked(ad: NativeAdContent, info: AdContentInfo)

    fun onNativeAdFailedToShow(ad: NativeAdContent, error: AdError)
}
