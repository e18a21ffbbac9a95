/*
 * Bridges AppLovin MAX listener callbacks to the mediation listener and to the pending load
 * request, for banner and fullscreen ads alike. While a load is pending, request holds the
 * caller's MediationAdUnitRequest; a load failure goes to it and clears it, and a failure with no
 * pending request is reported as a show failure. Subclasses call super.onAdLoaded first, then
 * clear request and report success themselves.
 */
package com.velvovik.adapters.applovin

import android.util.Log

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.velvovik.adapters.applovin.core.MaxAdapterRegistry
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdUnitRequest

internal abstract class AppLovinAdBase : MediationAdBase(),
    MediationAdLoaderWork,
    MaxAdListener,
    MaxAdRevenueListener {

    /**
     * Subclasses set this in loadAd, and it is cleared once the load outcome is delivered, so a
     * non-null value means a load is still waiting for its result.
     */
    var request: MediationAdUnitRequest? = null
    /**
     * The winner resolved at load time, reused by onAdRevenuePaid so that revenue info refers to
     * the same ad.
     */
    private var translatorAd: MediationAd? = null

    override fun destroy() {
        super.destroy()
        request = null
    }

    final override fun onAdClicked(ad: MaxAd) {
        getListener()?.onAdClicked(this)
    }

    override fun onAdDisplayed(ad: MaxAd) {}

    final override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        reportShowFailure(error)
    }

    final override fun onAdHidden(ad: MaxAd) {
        getListener()?.onAdDismissed(this)
    }

    /**
     * With a pending request the error ends the load and returns early; only without one is it
     * treated as a display failure.
     */
    final override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        request?.let {
            it.onFailure(error.toAdError())
            error.waterfall?.let { waterfall -> waterfall.verifyWaterfall(it) }
            request = null
            return
        }
        reportShowFailure(error)
    }

    override fun onAdLoaded(ad: MaxAd) {
        val request = request
        if (request == null) {
            Log.e("CAS.AI_C", "Invalid load state. Ad loaded but not request found")
            return
        }
        translatorAd = MaxAdapterRegistry.resolveWinnerAd(ad)
        MaxAdapterRegistry.applyAdInfo(this, ad, translatorAd, request)
        if (translatorAd != null)
            ad.asAppLovinAd()?.let { MaxAdapterRegistry.sdk?.removeWinningAd(it) }
        ad.waterfall?.let { it.verifyWaterfall(request) }
    }

    final override fun onAdRevenuePaid(ad: MaxAd) {
        MaxAdapterRegistry.applyAdInfo(this, ad, translatorAd, null)
        getListener()?.onAdImpression(this)
    }

    private fun reportShowFailure(error: MaxError) {
        val listener = getListener() ?: return
        listener.onAdFailedToShow(this, error.toAdError())
    }
}
