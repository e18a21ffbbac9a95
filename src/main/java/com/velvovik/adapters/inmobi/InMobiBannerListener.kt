/*
 * Relays InMobi banner callbacks to the mediation layer. The pending request is consumed by the
 * first load result, success or failure, so later results are ignored. The ad field starts as the
 * bid object given to setAd and is replaced by an InMobiBannerAdapterAd on load success; show,
 * impression, click and dismiss events then go to that ad's listener.
 */
package com.velvovik.adapters.inmobi

import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener

internal class InMobiBannerListener : BannerAdEventListener() {

    private var ad: MediationAd? = null
    private var request: MediationBannerAdRequest? = null

    override fun onAdLoadSucceeded(banner: InMobiBanner, info: AdMetaInfo) {
        // A success that arrives with no pending request is ignored.
        val request = request ?: return
        this.request = null
        val ad = InMobiBannerAdapterAd(banner)
        InMobiUtils.applyBidInfo(info, ad, request)
        this.ad = ad
        request.onSuccess(ad)
    }

    override fun onAdLoadFailed(banner: InMobiBanner, status: InMobiAdRequestStatus) {
        // A load failure uses the fetch-failure path: the error is reported and both fields are
        // cleared.
        onAdFetchFailed(banner, status)
    }

    override fun onAdFetchSuccessful(banner: InMobiBanner, info: AdMetaInfo) {
        // Both fields are cleared only when reportBidSuccess returns true; otherwise they stay for
        // the later load.
        if (InMobiUtils.reportBidSuccess(info, ad, request)) {
            request = null
            ad = null
        }
    }

    override fun onAdFetchFailed(banner: InMobiBanner, status: InMobiAdRequestStatus) {
        val error = InMobiUtils.toAdError(status)
        request?.onFailure(error)
        request = null
        // With the ad cleared, any later display events are dropped.
        ad = null
    }

    override fun onAdImpression(banner: InMobiBanner) {
        ad?.listener?.onAdImpression(ad!!)
    }

    override fun onAdDisplayed(banner: InMobiBanner) {
        ad?.listener?.onAdShowed(ad!!)
    }

    override fun onAdClicked(banner: InMobiBanner, params: MutableMap<Any?, Any?>) {
        ad?.listener?.onAdClicked(ad!!)
    }

    override fun onAdDismissed(banner: InMobiBanner) {
        ad?.listener?.onAdDismissed(ad!!)
    }

    fun setAd(ad: MediationAd?) {
        this.ad = ad
    }

    fun setRequest(request: MediationBannerAdRequest?) {
        this.request = request
    }
}
