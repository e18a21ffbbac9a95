/*
 * Wraps an Ogury interstitial as a full-screen mediation ad. Init registers this adapter as
 * listener, then resolves the request at once if the SDK ad is already loaded, or else starts a
 * load with the bid response. onAdLoaded and non-show errors settle the pending request and clear
 * it. showScreen checks readiness again before showing. Show errors, clicks, close and impression
 * are forwarded to the inherited listener.
 */
package com.velvovik.adapters.ogury

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.cleversolutions.ads.AdError
import com.ogury.ad.OguryAdError
import com.ogury.ad.OguryInterstitialAd
import com.ogury.ad.OguryInterstitialAdListener
import com.ogury.ad.common.OguryMediation

internal class OguryInterstitialAdapter(
    request: MediationInterstitialAdRequest,
    mediation: OguryMediation
) : MediationAdBase(), OguryInterstitialAdListener, MediationScreenAd, MediationAdLoader {

    private val ad = OguryInterstitialAd(request.context, request.unitId, mediation)

    // Pending load request, cleared once the load has finished
    private var request: MediationInterstitialAdRequest? = request

    init {
        ad.listener = this
        // If the ad is already loaded, success is reported at once and no new load starts.
        if (ad.isLoaded) request.onSuccess(this)
        else ad.load(request.bidResponse)
    }

    override fun onAdLoaded(ad: OguryInterstitialAd) {
        request?.onSuccess(this)
        request = null
    }

    override fun onAdError(ad: OguryInterstitialAd, error: OguryAdError) {
        // Only SHOW_ERROR reaches the display listener; any other type fails the pending request.
        if (error.type == OguryAdError.Type.SHOW_ERROR) listener?.onAdFailedToShow(this, error.toAdError())
        else {
            request?.onFailure(error.toAdError())
            request = null
        }
    }

    override fun showScreen(listener: MediationAdListener) {
        if (ad.isLoaded) {
            ad.show()
            // onAdShowed is sent right after show() returns, not from an SDK callback.
            listener.onAdShowed(this)
        } else{
            // If the ad is not loaded, show() is skipped and NOT_READY is reported instead.
            listener.onAdFailedToShow(this, AdError.NOT_READY)
        }
    }

    override fun onAdClicked(ad: OguryInterstitialAd) {
        listener?.onAdClicked(this)
    }

    override fun onAdClosed(ad: OguryInterstitialAd) {
        // The SDK close event becomes the mediation dismiss event.
        listener?.onAdDismissed(this)
    }

    override fun onAdImpression(ad: OguryInterstitialAd) {
        listener?.onAdImpression(this)
    }

}
