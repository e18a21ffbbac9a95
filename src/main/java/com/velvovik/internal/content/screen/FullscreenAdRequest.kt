package com.velvovik.internal.content.screen

import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.screen.ScreenAdContentCallback
import com.cleversolutions.ads.AdCallback

/**
 * The request of a fullscreen presenter. It also keeps the presenter's callbacks: the app's
 * callback of the current show and the per-object screen callback.
 */
internal class FullscreenAdRequest(format: AdFormat, casId: String) : NativeAdRequest(format, casId),
    MediationInterstitialAdRequest, MediationRewardedAdRequest, MediationAppOpenAdRequest {

    /**
     * Volatile, so a callback set on one thread is seen by the thread delivering the show events.
     */
    @Volatile
    var adCallback: AdCallback? = null

    /**
     * Kept per presenter object, not per show.
     */
    var screenCallback: ScreenAdContentCallback? = null

    /**
     * A null error in finishLoad marks the screen ad as loaded.
     */
    override fun onSuccess(ad: MediationScreenAd) {
        finishLoad(ad, null)
    }
}
