package com.velvovik.mediation.api

import android.app.Activity
import com.cleversolutions.ads.AdError
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat

/** Receives the events of a shown ad. */
interface MediationAdListener : DebugUnit {
    val format: AdFormat

    val contextService: ContextService

    /**
     * The activity to show the ad in. Without one the listener reports onAdFailedToShow with
     * error 13 itself and gives null; the caller must not report again.
     */
    fun requireUIContext(ad: MediationAd): Activity?

    fun onAdShowed(ad: MediationAd)

    fun onAdImpression(ad: MediationAd)

    fun onAdClicked(ad: MediationAd)

    fun onAdDismissed(ad: MediationAd)

    fun onAdExpired(ad: MediationAd)

    fun onUserEarnedReward(ad: MediationAd)

    /**
     * When no activity exists, requireUIContext has already reported this failure, so a caller
     * must not report that case a second time.
     */
    fun onAdFailedToShow(ad: MediationAd, error: AdError)
}
