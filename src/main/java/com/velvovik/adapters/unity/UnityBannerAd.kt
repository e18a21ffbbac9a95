/*
 * Loads a Unity banner for a mediation request, reports the load outcome, then forwards clicks and
 * impressions to the listener. loadAdUI builds the BannerView and stores it together with the
 * pending banner request. The load callbacks answer that request once and then clear it.
 * createView returns the stored view, so it works only after loadAdUI has created one.
 */
package com.velvovik.adapters.unity

import android.view.View
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoaderUI
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.cleversolutions.ads.AdError
import com.unity3d.ads.UnityAdsLoadOptions
import com.unity3d.services.banners.BannerErrorCode
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import java.util.UUID

internal class UnityBannerAd : MediationAdBase(), MediationBannerAd, MediationAdLoaderUI, BannerView.IListener {

    private var banner: BannerView? = null

    private var bannerRequest: MediationBannerAdRequest? = null

    override fun loadAdUI(request: MediationAdUnitRequest) {
        // Without a UI context no banner is built, and banner stays null.
        val activity = request.requireUIContext() ?: return

        val bannerRequest = request.forBannerAd()
        this.bannerRequest = bannerRequest
        val banner = BannerView(
            activity,
            request.unitId,
            when (bannerRequest.adSizeId) {
                1 -> UnityBannerSize.leaderboard
                2 -> UnityBannerSize(300, 250)
                else -> UnityBannerSize.standard
            }
        )
        this.banner = banner
        banner.listener = this
        // One random id serves as both the creative id and the load's object id. A bid response,
        // when present, is passed as ad markup.
        creativeId = UUID.randomUUID().toString()
        val options = UnityAdsLoadOptions().apply {
            request.bidResponse?.let { setAdMarkup(it) }
            setObjectId(creativeId)
        }
        banner.load(options)
    }

    override fun createView(request: MediationBannerAdRequest, listener: MediationAdListener): View {
        return banner!!
    }

    override fun onBannerClick(view: BannerView?) {
        listener?.onAdClicked(this)
    }

    /**
     * Only Unity's no-fill code maps to the mediation no-fill error. Any other failure becomes
     * code 0 with Unity's message.
     */
    override fun onBannerFailedToLoad(view: BannerView?, error: BannerErrorInfo?) {
        bannerRequest?.onFailure(
            if (error?.errorCode == BannerErrorCode.NO_FILL) AdError.NO_FILL
            else AdError(0, error?.errorMessage)
        )
        bannerRequest = null
    }

    override fun onBannerLeftApplication(view: BannerView?) {}

    override fun onBannerLoaded(view: BannerView?) {
        bannerRequest?.onSuccess(this)
        bannerRequest = null
    }

    override fun onBannerShown(view: BannerView?) {
        listener?.onAdImpression(this)
    }

    override fun destroy() {
        super.destroy()
        // The field is cleared first, so a repeated destroy finds null and does not destroy the
        // view twice.
        banner?.let {
            banner = null
            it.destroy()
        }
    }
}
