/*
 * Provides a MediationManager bound only to an id. Each query answers false or null, and the show
 * calls hand any callback a not-initialized failure. Loads, setEnabled, enableAppReturnAds and
 * setLastPageAdContent only log a warning through reject.
 */
package com.velvovik.internal.mediation

import android.app.Activity
import android.util.Log
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASEvent
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager

/**
 * The manager given when no real one can be built (a secondary process or a missing CAS id): it
 * loads nothing, and a show reports that the ads are not initialized.
 */
internal class InvalidManager(override val managerID: String) : MediationManager {

    /**
     * A real event object, so callers can add and remove listeners; nothing in this class fires
     * it.
     */
    override val onAdLoadEvent = CASEvent<AdLoadCallback>()

    /**
     * Logs at warning level through SdkSettings, naming the action and this manager's id.
     */
    private fun reject(action: String) {
        debug(SdkSettings, "$action ignored: the manager '$managerID' is not valid", Log.WARN)
    }

    override fun isEnabled(type: AdType): Boolean = false

    override fun setEnabled(type: AdType, enabled: Boolean) = reject("Enable ${type.name}")

    override fun isInterstitialReady(): Boolean = false

    override fun isRewardedAdReady(): Boolean = false

    override fun isFullscreenAdVisible(): Boolean = false

    override fun loadInterstitial() = reject("Load interstitial")

    override fun loadRewardedAd() = reject("Load rewarded")

    override fun showInterstitial(activity: Activity, callback: AdCallback?) {
        // With a null callback the failure goes unreported.
        callback?.onShowFailed(AdError.NOT_INITIALIZED.message)
    }

    override fun showRewardedAd(activity: Activity, callback: AdCallback?) {
        callback?.onShowFailed(AdError.NOT_INITIALIZED.message)
    }

    /**
     * Unlike enableAppReturnAds, this and skipNextAppReturnAds return without logging.
     */
    override fun disableAppReturnAds() {}

    override fun enableAppReturnAds(callback: AdCallback) = reject("App return ads")

    override fun skipNextAppReturnAds() {}

    override fun isDemoAdMode(): Boolean = false

    override fun getLastPageAdContent(): LastPageAdContent? = null

    override fun setLastPageAdContent(content: LastPageAdContent?) = reject("Last page ad")
}
