/*
 * Banner bridge. On load success it builds the ad view on the UI thread and hands it to the MAX ad
 * view listener with its size in dp and any creative id. Clicks, impressions, and load or display
 * failures are forwarded to the same listener. The listener must be set before loading finishes,
 * because a success that arrives without one is dropped.
 */
package com.velvovik.adapters.applovin.core

import android.os.Bundle
import android.util.Log
import android.view.View
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.sdk.AppLovinSdkUtils
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler

internal class BannerBridge(format: AdFormat, floor: Double) :
    AdBridge(format, floor) {

    var listener: MaxAdViewAdapterListener? = null

    override fun onAdClicked(ad: MediationAd) {
        listener?.onAdViewAdClicked()
    }

    override fun onAdImpression(ad: MediationAd) {
        listener?.onAdViewAdDisplayed()
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        // With no listener, nothing is recorded: super is skipped, so the ad is neither stored nor
        // given this bridge as its listener.
        val bridgeListener = listener ?: return
        val requestBanner = request.forBannerAd()
        super.onAdLoadSuccess(request, ad)
        // createAdView is run through CASHandler.main, because it is marked for the UI thread.
        CASHandler.main {
            createAdView(ad, requestBanner, this, bridgeListener)
        }
    }

    override fun notifyLoadFailed(error: MaxAdapterError) {
        listener?.onAdViewAdLoadFailed(error)
    }

    override fun notifyDisplayFailed(error: MaxAdapterError, extraInfo: Bundle?) {
        listener?.onAdViewAdDisplayFailed(error, extraInfo)
    }

    /** Call on UI Thread **/
    private fun createAdView(
        ad: MediationAd,
        requestBanner: MediationBannerAdRequest,
        bridge: BannerBridge,
        bridgeListener: MaxAdViewAdapterListener
    ) {
        try {
            // A cast failure, when the ad is not a MediationBannerAd, is caught below like any
            // other error.
            val adView = (ad as MediationBannerAd).createView(requestBanner, bridge)
            val params = adView.layoutParams

            val width: Int
            val height: Int
            // Layout params are used only when both sides are positive pixel sizes. MATCH_PARENT
            // (-1) and WRAP_CONTENT (-2) fall back to the requested ad size. For example, 640 px
            // at density 2.0 becomes 320 dp.
            if (params != null && params.width > 0 && params.height > 0) {
                width = AppLovinSdkUtils.pxToDp(adView.context, params.width)
                height = AppLovinSdkUtils.pxToDp(adView.context, params.height)
            } else {
                width = requestBanner.adSize.width
                height = requestBanner.adSize.height
            }
            if (adView.visibility != View.VISIBLE) {
                adView.visibility = View.VISIBLE
            }
            // The capacity of 3 covers width, height and the optional creative id.
            val adInfo = Bundle(3)
            adInfo.putInt("ad_width", width)
            adInfo.putInt("ad_height", height)
            if (ad.creativeId != null) adInfo.putString("creative_id", ad.creativeId)

            bridgeListener.onAdViewAdLoaded(adView, adInfo)
        } catch (e: Throwable) {
            if (bridge.isDebugLogEnabled(Log.ERROR)) {
                bridge.debug(
                    "${ad.sourceName}: Create ad view failed " + Log.getStackTraceString(e),
                    Log.ERROR
                )
            }
            // A failed view creation is reported as a load failure, and the ad is destroyed.
            notifyLoadFailed(MaxAdapterError.INTERNAL_ERROR)
            ad.destroy()
        }
    }
}
