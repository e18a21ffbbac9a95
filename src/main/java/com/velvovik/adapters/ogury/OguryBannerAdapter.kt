/*
 * Wraps an Ogury banner view as a mediation banner. Construction picks a size from the request,
 * builds the view, registers this adapter as its listener and starts a load with the bid response.
 * The load result settles the pending request once and then drops it. Clicks, impressions and show
 * errors go to the inherited listener. createView hands back the view built at construction, and
 * destroy tears down both the base and that view.
 */
package com.velvovik.adapters.ogury

import android.view.View
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.ogury.ad.OguryAdError
import com.ogury.ad.OguryBannerAdSize
import com.ogury.ad.OguryBannerAdView
import com.ogury.ad.OguryBannerAdViewListener
import com.ogury.ad.common.OguryMediation

internal class OguryBannerAdapter(
    request: MediationBannerAdRequest,
    mediation: OguryMediation
) : MediationAdBase(), MediationBannerAd, MediationAdLoader, OguryBannerAdViewListener {

    // Pending load request, cleared once the load has finished
    private var request: MediationBannerAdRequest? = request

    /**
     * Created once in init, so this adapter owns one view for its whole life.
     */
    private val adView: OguryBannerAdView

    init {
        // Size id 2 is the medium rectangle
        val size = if (request.adSizeId == 2) {
            OguryBannerAdSize.MREC_300x250
        } else {
            // Every size id other than 2, for example 0 or 1, gets the 320x50 small banner.
            OguryBannerAdSize.SMALL_BANNER_320x50
        }
        adView = OguryBannerAdView(request.context, request.unitId, size, mediation)
        // Registering before load routes the load result to onAdLoaded or onAdError below.
        adView.listener = this
        adView.layoutParams = request.createAdLayout()
        adView.load(request.bidResponse)
    }

    override fun createView(
        request: MediationBannerAdRequest,
        listener: MediationAdListener
    ): View {
        // Both parameters are ignored; the view was already built and is loading or loaded.
        return adView
    }

    override fun destroy() {
        super.destroy()
        adView.destroy()
    }

    override fun onAdError(ad: OguryBannerAdView, error: OguryAdError) {
        // Only SHOW_ERROR goes to the display listener; every other error type counts as a load
        // failure.
        if (error.type == OguryAdError.Type.SHOW_ERROR) listener?.onAdFailedToShow(this, error.toAdError())
        else {
            request?.onFailure(error.toAdError())
            // Clearing the request turns later load callbacks into no-ops through the safe call.
            request = null
        }
    }

    override fun onAdLoaded(ad: OguryBannerAdView) {
        request?.onSuccess(this)
        request = null
    }

    override fun onAdClosed(ad: OguryBannerAdView) {
    }

    override fun onAdClicked(ad: OguryBannerAdView) {
        listener?.onAdClicked(this)
    }

    override fun onAdImpression(ad: OguryBannerAdView) {
        listener?.onAdImpression(this)
    }

}
