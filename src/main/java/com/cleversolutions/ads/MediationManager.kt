package com.cleversolutions.ads

import android.app.Activity
import com.velvovik.sdk.base.CASEvent

/** A manager of the ads of one CAS id, made by CAS.buildManager(). */
interface MediationManager {
    /**
     * The CAS id the manager was built with; a CASBannerView copies it into its request when given
     * this manager.
     */
    val managerID: String

    /** The CAS id of the manager: the same value as [managerID]. */
    val casId: String
        get() = managerID

    /** Load results of interstitial and rewarded ads. */
    val onAdLoadEvent: CASEvent<AdLoadCallback>

    fun isEnabled(type: AdType): Boolean

    fun setEnabled(type: AdType, enabled: Boolean)

    fun isInterstitialReady(): Boolean

    fun isRewardedAdReady(): Boolean

    fun isFullscreenAdVisible(): Boolean

    fun loadInterstitial()

    fun loadRewardedAd()

    /**
     * A null callback shows the ad without reporting its events to the caller.
     */
    fun showInterstitial(activity: Activity, callback: AdCallback?)

    fun showRewardedAd(activity: Activity, callback: AdCallback?)

    fun disableAppReturnAds()

    fun enableAppReturnAds(callback: AdCallback)

    fun skipNextAppReturnAds()

    fun isDemoAdMode(): Boolean

    fun getLastPageAdContent(): LastPageAdContent?

    fun setLastPageAdContent(content: LastPageAdContent?)
}
