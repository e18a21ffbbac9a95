/*
 * Loads and shows AppLovin MAX fullscreen ads of the format given at construction, through
 * MaxFullscreenAdImpl. loadAd stores the request, then creates, configures and starts loading the
 * fullscreen ad. onAdLoaded reports success once and clears the request, after which showScreen
 * displays the loaded ad. The display, reward and dismissal events reach the listener through MAX
 * callbacks.
 */
package com.velvovik.adapters.applovin

import android.app.Activity
import android.content.Context

import com.applovin.impl.mediation.ads.MaxFullscreenAdImpl
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.sdk.AppLovinSdk
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS

internal open class AppLovinScreenAd(private val format: MaxAdFormat) : AppLovinAdBase(),
    MediationScreenAd,
    MaxFullscreenAdImpl.a_2,
    MaxRewardedAdListener {

    final override fun getActivity(): Activity? = getListener()?.contextService?.getActivityOrNull()

    /**
     * Null until loadAd runs and again after destroy; showScreen reports NOT_READY while it is
     * null.
     */
    private var fullscreenAd: MaxFullscreenAdImpl? = null

    override fun destroy() {
        super.destroy()
        fullscreenAd?.destroy()
        fullscreenAd = null
    }

    final override fun loadAd(request: MediationAdUnitRequest) {
        this.request = request
        val fullscreenAd = createFullscreenAd(
            request.context, request.unitId
        )
        fullscreenAd.setListener(this)
        fullscreenAd.setRevenueListener(this)
        CAS.targetingOptions.contentUrl?.let {
            fullscreenAd.setExtraParameter("content_url", it)
        }
        request.splitTrueExtraKeys()?.forEach {
            fullscreenAd.setExtraParameter(it, "true")
        }
        request.splitFalseExtraKeys()?.forEach {
            fullscreenAd.setExtraParameter(it, "false")
        }
        this.fullscreenAd = fullscreenAd
        fullscreenAd.loadAd()
    }

    override fun onAdLoaded(ad: MaxAd) {
        super.onAdLoaded(ad)
        val request = this.request ?: return
        this.request = null
        // Resets the internal ad value before success is reported; this step is skipped when the
        // ad is not an a3.
        ad.asAppLovinAd()?.resetAdValue()
        request.forScreenAd().onSuccess(this)
    }

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        getListener()?.onUserEarnedReward(this)
    }

    final override fun showScreen(listener: MediationAdListener) {
        val ad = fullscreenAd
        if (ad == null) {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
            return
        }
        // The activity may be null when the context service has none. Shown is reported from the
        // display callback, so a failed display is not counted as shown.
        ad.showAd(null, null, listener.contextService.getActivityOrNull())
    }

    override fun onAdDisplayed(ad: MaxAd) {
        getListener()?.onAdShowed(this)
    }

    /**
     * Open for overriding. The default builds the ad with the format's label, this adapter as
     * listener and the core SDK for the context.
     */
    protected open fun createFullscreenAd(
        context: Context,
        unitId: String
    ): MaxFullscreenAdImpl {
        val label = format.label
        val coreSdk = AppLovinSdk.getInstance(context).coreSdk
        return MaxFullscreenAdImpl(unitId, format, this, label, coreSdk, context)
    }
}
