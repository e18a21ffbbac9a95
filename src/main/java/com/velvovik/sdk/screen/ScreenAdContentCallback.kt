package com.velvovik.sdk.screen

import com.cleversolutions.ads.AdError
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat

/** Events of one fullscreen ad object: its load, show, click and dismissal, and their failures. */
interface ScreenAdContentCallback {
    fun onAdLoaded(ad: AdContentInfo)

    fun onAdFailedToLoad(format: AdFormat, error: AdError)

    fun onAdShowed(ad: AdContentInfo)

    fun onAdClicked(ad: AdContentInfo)

    fun onAdDismissed(ad: AdContentInfo)

    fun onAdFailedToShow(format: AdFormat, error: AdError)
}
