/*
 * Wraps an IronSource demand-only banner as a mediation banner: the constructor picks the banner
 * size, builds the layout, registers itself as the listener and starts loading at once. IronSource
 * callbacks carry an ad id, and the handlers ignore ids that differ from this ad's unitId. The
 * load result goes once to the pending request, while clicks and impressions go to the mediation
 * listener. createView only hands out the layout built during construction.
 */
package com.velvovik.adapters.ironsource.demand

import android.app.Activity
import android.view.View

import com.velvovik.adapters.ironsource.IronSourceUtils
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationSingleAdBase
import com.cleversolutions.ads.AdError
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener
import com.ironsource.mediationsdk.logger.IronSourceError

@Suppress("DEPRECATION")
internal class IronSourceDemandOnlyBannerAd(request: MediationBannerAdRequest, activity: Activity)
    : MediationSingleAdBase(), MediationBannerAd, ISDemandOnlyBannerListener {

    /**
     * Kept only until the first load result and nulled afterwards, so success or failure reaches
     * the request at most once.
     */
    private var request: MediationBannerAdRequest? = request

    private val bannerLayout: ISDemandOnlyBannerLayout

    init {
        // Size id 1 maps to the large banner, 2 to the rectangle, anything else to the standard banner
        val size = when (request.adSizeId) {
            1 -> ISBannerSize.LARGE
            2 -> ISBannerSize.RECTANGLE
            else -> ISBannerSize.BANNER
        }

        bannerLayout = IronSource.createBannerForDemandOnly(activity, size)
        bannerLayout.layoutParams = request.createAdLayout()
        // Set before the load call below, so load callbacks arrive at this object.
        bannerLayout.setBannerDemandOnlyListener(this)

        // Assigned before loading because the click, load and shown callbacks compare their adId
        // against unitId.
        unitId = request.unitId
        IronSource.loadISDemandOnlyBanner(activity, bannerLayout, request.unitId)
    }

    /**
     * Both arguments are ignored, and every call returns the same layout instance created in init.
     */
    override fun createView(request: MediationBannerAdRequest, listener: MediationAdListener): View {
        return bannerLayout
    }

    override fun destroy() {
        super.destroy()
        // IronSource is asked to destroy the unit only while the layout is not yet destroyed and
        // still holds a banner view.
        if (!bannerLayout.isDestroyed && bannerLayout.bannerView != null) {
            IronSource.destroyISDemandOnlyBanner(unitId)
        }
    }

    override fun onBannerAdClicked(adId: String) {
        if (adId == unitId) listener?.onAdClicked(this)
    }

    override fun onBannerAdLeftApplication(adId: String?) {}

    override fun onBannerAdLoadFailed(adId: String, error: IronSourceError?) {
        // A failure reported for another unit id leaves this ad untouched.
        if (adId != unitId) return
        request?.let {
            // A null IronSource error is reported as NO_FILL.
            it.onFailure(error?.let { IronSourceUtils.toAdError(it) } ?: AdError.NO_FILL)
        }
        request = null
    }

    override fun onBannerAdLoaded(adId: String) {
        if (adId == unitId) {
            request?.let {
                it.onSuccess(this)
            }
            request = null
        }
    }

    override fun onBannerAdShown(adId: String) {
        if (adId == unitId) listener?.onAdImpression(this)
    }
}
