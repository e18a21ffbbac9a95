/*
 * Loads an AppLovin MAX banner view sized to the request and hands it to the mediation layer once
 * it has loaded. loadAd maps the size id to a MAX format, builds an adaptive configuration when
 * needed, sets extra parameters on the view and starts loading with auto refresh stopped.
 * onAdLoaded checks that the MREC and medium-rectangle formats agree and that the view still
 * exists, resizes the view to the ad's size and then reports success. createView asserts that
 * bannerView is set, so it must come after a successful load.
 */
package com.velvovik.adapters.applovin

import android.graphics.Color

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxAdViewConfiguration
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.velvovik.adapters.applovin.core.MaxAdapterRegistry
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS

internal class AppLovinBannerAd : AppLovinAdBase(),
    MediationBannerAd,
    MaxAdViewAdListener {

    private var bannerView: MaxAdView? = null

    override fun createView(request: MediationBannerAdRequest, listener: MediationAdListener) = bannerView!!

    override fun destroy() {
        super.destroy()
        bannerView?.run {
            // The view is destroyed on the main handler, but the reference is dropped at once, so
            // a later onAdLoaded finds bannerView null and reports a failure.
            CASHandler.main {
                destroy()
            }
            bannerView = null
        }
    }

    override fun loadAd(request: MediationAdUnitRequest) {
        this.request = request
        val bannerRequest = request.forBannerAd()
        // Size ids: 0 - banner, 1 - leaderboard, 2 - medium rectangle
        val adFormat = when(bannerRequest.adSizeId) {
            0 -> MaxAdFormat.BANNER
            1 -> MaxAdFormat.LEADER
            2 -> MaxAdFormat.MREC
            else -> return request.onFailure(AdError(10, "Not supported ad size " + bannerRequest.adSize))
        }
        val adSize = bannerRequest.adSize
        val isInline = adSize.isInline()
        // Only adaptive or inline sizes get a configuration. Inline caps the height at the
        // requested height, while anchored passes -1 for it, and fixed sizes pass null.
        val adViewConfiguration = if (adSize.isAdaptive() || isInline) {
            MaxAdViewConfiguration.builder()
                .setAdaptiveType(
                    if (isInline)
                        MaxAdViewConfiguration.AdaptiveType.INLINE
                    else
                        MaxAdViewConfiguration.AdaptiveType.ANCHORED
                )
                .setAdaptiveWidth(adSize.getWidth())
                .setInlineMaximumHeight(if (isInline) adSize.getHeight() else -1)
                .build()
        } else null

        val adView = MaxAdView(request.unitId, adFormat, adViewConfiguration)
        adView.setListener(this)
        adView.setRevenueListener(this)
        adView.setBackgroundColor(Color.TRANSPARENT)
        adView.setLayoutParams(bannerRequest.createAdaptiveAdLayout())
        // The local parameter keeps the requested size id with the view; the extra parameters
        // below are all sent as strings.
        adView.setLocalExtraParameter("cas_banner_size_id", bannerRequest.adSizeId)
        adView.setExtraParameter("force_banner", "true")
        adView.setExtraParameter("disable_auto_retries", "true")
        adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true")
        adView.setExtraParameter("disable_precache", "true")
        CAS.targetingOptions.contentUrl?.let {
            adView.setExtraParameter("content_url", it)
        }
        // Request-supplied keys are added after the fixed parameters, each with the string value
        // true or false.
        request.splitTrueExtraKeys()?.forEach {
            adView.setExtraParameter(it, "true")
        }
        request.splitFalseExtraKeys()?.forEach {
            adView.setExtraParameter(it, "false")
        }
        bannerView = adView

        // Auto refresh is stopped before loading, so the view does not refresh on its own and a
        // new ad needs another loadAd call.
        adView.stopAutoRefresh()
        adView.loadAd()
    }

    override fun onAdCollapsed(ad: MaxAd) {
        getListener()?.onAdDismissed(this)
    }

    override fun onAdExpanded(ad: MaxAd) {
        getListener()?.onAdShowed(this)
    }

    override fun onAdLoaded(ad: MaxAd) {
        super.onAdLoaded(ad)
        // Returning when request is null skips success for loads that no caller is waiting for.
        // Clearing request before the checks means each load reports at most one outcome.
        val request = this.request ?: return
        this.request = null
        val adFormat = ad.format
        // Either both or neither must be MREC. For example, an MREC ad loaded for a banner
        // request, or a banner ad loaded for a MEDIUM_RECTANGLE request, is rejected and the
        // adapter is destroyed.
        if ((adFormat == MaxAdFormat.MREC)
            != (request.format == AdFormat.MEDIUM_RECTANGLE)
        ) {
            MaxAdapterRegistry.handleFailure(
                request, ad, AdError(
                    10, "Incorrect format (${adFormat.label}) loaded for " +
                            "(${request.format.name}) ad. Please verify if the ad unit ID " +
                            "(${ad.adUnitId}) is assigned to the correct ad format."
                )
            )
            destroy()
            return
        }
        val adView = bannerView
        if (adView == null) {
            MaxAdapterRegistry.handleFailure(
                request, ad, AdError(0, "Ad loaded after View was destroyed")
            )
            destroy()
            return
        }

        // The ad's size in dp is converted to pixels and applied to the outer view's layout
        // params.
        val size = ad.getSize()
        val parentLayoutParams = adView.getLayoutParams()
        parentLayoutParams.width = AppLovinSdkUtils.dpToPx(
            adView.context, size.width
        )
        parentLayoutParams.height = AppLovinSdkUtils.dpToPx(
            adView.context, size.height
        )
        adView.setLayoutParams(parentLayoutParams)
        val appLovinAd = ad.asAppLovinAd()
        if (appLovinAd != null) {
            appLovinAd.adView.let {
                // If the inner view is already attached, its params are resized to match;
                // otherwise the size is stored on the ad through setInternalAdValue.
                if (it != null && it.getParent() != null) {
                    val params = it.getLayoutParams()
                    params.width = parentLayoutParams.width
                    params.height = parentLayoutParams.height
                    it.setLayoutParams(params)
                    return@let
                }
                appLovinAd.setInternalAdValue(
                    "ad_view_width",
                    size.getWidth()
                )
                appLovinAd.setInternalAdValue(
                    "ad_view_height",
                    size.getHeight()
                )
            }
        }
        request.forBannerAd().onSuccess(this)
    }
}
