/*
 * Wraps a LevelPlay banner view as a mediation banner ad that starts loading as soon as it is
 * constructed. The constructor registers the request with AdapterHelper, picks a LevelPlay size,
 * builds the view, subscribes this instance as banner and global impression listener, and then
 * calls loadAd. The first load callback resolves the pending request exactly once: success
 * attaches the ad, failure releases the adapter by unit id. Impression data is forwarded with the
 * latest auction id, and destroy unsubscribes and destroys the view.
 */
package com.velvovik.adapters.ironsource

import android.view.View

import com.velvovik.adapters.ironsource.core.AdapterHelper
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayAdSize
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener

class BannerAdAdapter(
    request: MediationBannerAdRequest
) : MediationAdBase(),
    MediationBannerAd,
    MediationAdLoader,
    LevelPlayBannerAdViewListener,
    LevelPlayImpressionDataListener {

    private val bannerView: LevelPlayBannerAdView
    /**
     * Kept only until the first load outcome and then nulled, so any later load callbacks cannot
     * resolve the request a second time.
     */
    private var pendingRequest: MediationBannerAdRequest? = request
    /**
     * Updated on every onAdLoaded, even after the request is consumed, so impression data carries
     * the latest auction.
     */
    private var auctionId: String = ""
    private var loadedAd: MediationAd? = null

    init {
        AdapterHelper.createAdapter(request)
        val clevadsSize = request.adSize
        // adSizeId 1 maps to LARGE and 2 to MEDIUM_RECTANGLE; any other id, including 0, falls
        // back to BANNER.
        val baseSize = when (request.adSizeId) {
            1 -> LevelPlayAdSize.LARGE
            2 -> LevelPlayAdSize.MEDIUM_RECTANGLE
            else -> LevelPlayAdSize.BANNER
        }
        // Adaptive or inline sizes become a CUSTOM size with the requested width and height on top
        // of baseSize, except for id 2. For example, adaptive 360x50 with id 0 gives CUSTOM
        // 360x50, but adaptive with id 2 stays MEDIUM_RECTANGLE.
        val iSSize = if ((clevadsSize.isAdaptive || clevadsSize.isInline) && request.adSizeId != 2)
            LevelPlayAdSize(clevadsSize.width, clevadsSize.height, "CUSTOM", true, baseSize)
        else baseSize

        val config = LevelPlayBannerAdView.Config.Builder()
            .setAdSize(iSSize).apply {
                // A floor of zero or below sets no bid floor.
                if (request.floor > 0) {
                    setBidFloor(request.floor)
                }
            }.build()
        this.bannerView = LevelPlayBannerAdView(request.context, request.unitId, config)
        // The listeners are attached before loadAd so that no load callback can arrive unobserved.
        this.bannerView.setBannerListener(this)
        LevelPlay.addImpressionDataListener(this)

        this.bannerView.loadAd()
        // Pausing auto refresh right after the load starts keeps the view from reloading on its
        // own timer.
        this.bannerView.pauseAutoRefresh()
    }

    override fun createView(
        request: MediationBannerAdRequest,
        listener: MediationAdListener
    ): View {
        // Ignores both arguments and returns the single view built in the constructor.
        return bannerView
    }

    override fun destroy() {
        super.destroy()
        // Clearing loadedAd and removing the global impression listener stop impression data from
        // being applied to this adapter after destroy.
        loadedAd = null
        LevelPlay.removeImpressionDataListener(this)
        bannerView.destroy()
    }

    override fun onAdClicked(adInfo: LevelPlayAdInfo) {
        listener?.onAdClicked(this)
    }

    override fun onAdDisplayFailed(adInfo: LevelPlayAdInfo, error: LevelPlayAdError) {
        listener?.onAdFailedToShow(this, IronSourceUtils.toAdError(error))
    }

    /**
     * Banner display events are not forwarded to the mediation listener.
     */
    override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {}

    override fun onAdLoadFailed(error: LevelPlayAdError) {
        // Reported only while a request is pending; the adapter slot is released by unit id before
        // the failure is delivered.
        val request = pendingRequest ?: return
        pendingRequest = null
        AdapterHelper.releaseAdapter(request.unitId)
        request.onFailure(IronSourceUtils.toAdError(error))
    }

    override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
        auctionId = adInfo.auctionId
        val request = pendingRequest ?: return
        pendingRequest = null
        // The attached ad is kept so that later impressions and ad info can be applied to it.
        loadedAd = AdapterHelper.attachAd(this, request, adInfo)
        request.onSuccess(this)
    }

    override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
        IronSourceUtils.applyImpressionData(this, impressionData, auctionId, loadedAd)
    }
}
