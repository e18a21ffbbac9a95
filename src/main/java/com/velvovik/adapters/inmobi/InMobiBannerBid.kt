/*
 * Builds an InMobi banner inside a FrameLayout sized by the request and starts loading in the
 * constructor along one of three paths. If the request carries a bid payload, that payload is
 * loaded directly. A bid request with no payload only preloads, and the content load finishes
 * later when loadAdContent calls preloadManager.load on the main thread. Any other request does a
 * plain load. Results arrive in the shared InMobiBannerListener, whose request loadAdContent
 * replaces, so the final result goes to the content request.
 */
package com.velvovik.adapters.inmobi

import android.widget.FrameLayout
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.base.CASHandler
import com.inmobi.ads.InMobiBanner

internal class InMobiBannerBid(
    request: MediationBannerAdRequest,
    placementId: Long
) : MediationAdBase(), MediationAdBid, MediationAdLoader {

    private val listener = InMobiBannerListener()
    private val banner: InMobiBanner
    private val container: FrameLayout

    init {
        listener.setAd(this)
        listener.setRequest(request)
        val context = request.context
        banner = InMobiBanner(context, placementId)
        banner.setExtras(InMobiUtils.buildRequestParams(request))
        banner.setEnableAutoRefresh(false)
        banner.setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF)
        banner.setListener(listener)
        container = FrameLayout(context)
        val size = request.createAdLayout()
        container.layoutParams = size
        container.addView(banner, FrameLayout.LayoutParams(size.width, size.height))
        val bidResponse = request.bidResponse
        when {
            bidResponse != null -> {
                // Both bidding paths use precision 1; the plain load below uses 2.
                revenuePrecision = 1
                banner.load(bidResponse.toByteArray())
            }
            request is MediationAdBidRequest -> {
                revenuePrecision = 1
                banner.preloadManager.preload()
            }
            else -> {
                revenuePrecision = 2
                banner.load()
            }
        }
    }

    override fun getBidResponse(): String {
        return "Not used"
    }

    /**
     * Price and priority are ignored, and the banner is captured locally before the load is posted
     * to the main thread.
     */
    override fun loadAdContent(request: MediationAdContentRequest, price: Double, priority: Int) {
        val banner = banner
        listener.setRequest(request.forBannerAd())
        CASHandler.main {
            loadBanner(banner)
        }
    }

    private fun loadBanner(banner: InMobiBanner) {
        banner.preloadManager.load()
    }

    /**
     * Loss notices are ignored.
     */
    override fun noticeLoss(winner: Int, price: Double, reason: Int) = Unit
}
