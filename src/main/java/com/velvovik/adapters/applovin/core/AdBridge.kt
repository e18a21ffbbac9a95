/*
 * Base for bridges between a loaded mediation ad and a MAX adapter listener. onAdLoadSuccess
 * stores the ad and registers the bridge as its listener, and showAd needs that stored ad to be a
 * MediationScreenAd. Show failures and expiry become MaxAdapterErrors passed to abstract notify
 * methods, which each subclass routes to its own MAX listener. release destroys the ad and clears
 * the stored ad and activity.
 */
package com.velvovik.adapters.applovin.core

import android.app.Activity
import android.os.Bundle
import android.util.Log
import com.applovin.mediation.adapter.MaxAdapterError
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError

internal abstract class AdBridge(
    override val format: AdFormat,
    val floor: Double
) : MediationAdListener {

    override val contextService: ContextService
        get() = MediationAdFactory.contextService

    /**
     * Volatile so that a thread reading the ad in showAd or release sees the latest value from
     * onAdLoadSuccess.
     */
    @Volatile
    private var ad: MediationAd? = null

    final override val logTag: String
        get() = "${format.label} > Bridge"

    private var activity: Activity? = null

    var adInstance: MediationAd?
        get() = ad
        set(value) {
            ad = value
        }

    /**
     * The activity handed to showAd takes precedence over the context service's current activity.
     * When neither exists, the show fails with AdError(13) and the method returns null.
     */
    override fun requireUIContext(ad: MediationAd): Activity? {
        val activity = this.activity ?: contextService.getActivityOrNull()
        if (activity == null) {
            onAdFailedToShow(ad, AdError(13))
            return null
        }
        return activity
    }

    /**
     * An expired ad is reported to MAX as a load failure, not a display failure.
     */
    final override fun onAdExpired(ad: MediationAd) {
        notifyLoadFailed(MaxAdapterError.AD_EXPIRED)
    }

    open fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        this.ad = ad
        ad.listener = this
    }

    fun buildCreativeBundle(ad: MediationAd): Bundle? {
        val creativeId = ad.creativeId ?: return null
        return Bundle().apply { putString("creative_id", creativeId) }
    }

    override fun onAdShowed(ad: MediationAd) {
    }

    /**
     * The MAX display-failed code and message are kept, with the mediation error's code and
     * message attached alongside them.
     */
    override fun onAdFailedToShow(ad: MediationAd, error: AdError) {
        val displayFailed = MaxAdapterError.AD_DISPLAY_FAILED
        notifyDisplayFailed(
            MaxAdapterError(
                displayFailed.code,
                displayFailed.message,
                error.code,
                error.message
            ), null
        )
    }

    override fun onAdDismissed(ad: MediationAd) {
    }

    override fun onUserEarnedReward(ad: MediationAd) {
    }

    open fun release() {
        ad?.destroy()
        ad = null
        activity = null
    }

    abstract fun notifyLoadFailed(error: MaxAdapterError)

    abstract fun notifyDisplayFailed(error: MaxAdapterError, extraInfo: Bundle?)

    fun showAd(activity: Activity) {
        // A local copy means the type check and the show call act on the same ad even if the field
        // changes concurrently.
        val ad = ad
        // Both a null ad and an ad that cannot show a screen fail here.
        if (ad !is MediationScreenAd) {
            notifyDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED, null)
        } else {
            // Stored before showScreen so that requireUIContext, called during the show, can
            // return this activity.
            this.activity = activity
            try {
                ad.listener = this
                ad.showScreen(this)
            } catch (e: Throwable) {
                if (isDebugLogEnabled(Log.ERROR)) {
                    debug(
                        "${ad.sourceName}: Show screen failed " + Log.getStackTraceString(e),
                        Log.ERROR
                    )
                }
                notifyDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED, null)
            }
        }
    }
}
