/*
 * Drives one MaxNativeAdLoaderImpl for a single unit id and routes its callbacks to mediation
 * content. Construction registers this object as the revenue and native listener and sets extra
 * parameters. loadAd stores the pending request and sets local parameters, and loadAdUI then
 * starts the SDK load. onNativeAdLoaded or onNativeAdLoadFailed consumes the pending request once.
 * Each loaded ad becomes an AppLovinNativeAdContent kept by weak reference, so later revenue,
 * click and expiry callbacks can be routed by matching their MaxAd.
 */
package com.velvovik.adapters.applovin

import com.applovin.impl.mediation.ads.MaxNativeAdLoaderImpl
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.sdk.AppLovinSdk
import com.velvovik.adapters.applovin.core.ApplovinNativeAd
import com.velvovik.adapters.applovin.core.MaxAdapterRegistry
import com.velvovik.mediation.core.MediationAdLoaderUI
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.debug
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference

internal class AppLovinNativeAdLoader(request: MediationNativeAdRequest) : MaxNativeAdListener(),
    MaxAdRevenueListener, MediationAdLoaderWork, MediationAdLoaderUI {

    val unitId = request.unitId

    /**
     * The pending request; it is set back to null once a result is delivered, so late callbacks
     * are ignored or their ad is destroyed.
     */
    private var request: MediationNativeAdRequest? = request

    /**
     * Weak references keep this loader from holding content alive; every access goes through lock.
     */
    private val contentRefs = ArrayList<WeakReference<AppLovinNativeAdContent>>()
    private val lock = Any()

    val nativeLoader = MaxNativeAdLoaderImpl(
        unitId, AppLovinSdk.getInstance(request.context).coreSdk
    ).apply {
        setRevenueListener(this@AppLovinNativeAdLoader)
        setNativeAdListener(this@AppLovinNativeAdLoader)
        // The content URL is sent only when the targeting options have one.
        CAS.targetingOptions.contentUrl?.let { setExtraParameter("content_url", it) }
        request.splitTrueExtraKeys()
            ?.forEach { setExtraParameter(it, "true") }
        request.splitFalseExtraKeys()
            ?.forEach { setExtraParameter(it, "false") }
    }

    /**
     * One pass both finds the content whose adInfo is this exact MaxAd and prunes collected or
     * destroyed entries. For example, with one cleared reference, one destroyed content and one
     * match, only the match remains. If several match, the last one wins.
     */
    private fun findContent(ad: MaxAd): AppLovinNativeAdContent? {
        var found: AppLovinNativeAdContent? = null
        synchronized(lock) {
            contentRefs.removeAll { weakRef ->
                val content = weakRef.get()
                if (content?.adInfo === ad) found = content
                content?.adInfo == null
            }
        }
        return found
    }

    /**
     * Only stores the request and sets parameters; the SDK load starts in loadAdUI, so this must
     * run first.
     */
    override fun loadAd(request: MediationAdUnitRequest) {
        val nativeRequest = request.forNativeAd()
        this.request = nativeRequest

        nativeLoader.apply {
            setLocalExtraParameter(
                "admob_ad_choices_placement",
                nativeRequest.adChoicesPlacement
            )
            setLocalExtraParameter("cas_mute", nativeRequest.isStartVideoMuted)
        }
    }

    override fun loadAdUI(request: MediationAdUnitRequest) {
        nativeLoader.loadAd(null)
    }

    /**
     * Refreshes the content from the paid ad through applyAdInfo, then reports the revenue
     * callback as an impression.
     */
    override fun onAdRevenuePaid(ad: MaxAd) {
        findContent(ad)?.let {
            val customAd = (ad.nativeAd as? ApplovinNativeAd)?.nativeContent()
            MaxAdapterRegistry.applyAdInfo(it, ad, customAd, null)
            it.listener?.onAdImpression(it)
        }
    }

    override fun onNativeAdClicked(ad: MaxAd) {
        findContent(ad)?.let {
            it.listener?.onAdClicked(it)
        }
    }

    override fun onNativeAdExpired(ad: MaxAd) {
        findContent(ad)?.let {
            it.listener?.onAdExpired(it)
        }
    }

    override fun onNativeAdLoadFailed(adUnitId: String, adError: MaxError) {
        // With no pending request, duplicate or late failures are dropped.
        val request = request ?: return
        this.request = null

        request.onFailure(adError.toAdError())
        adError.waterfall?.verifyWaterfall(request)
    }

    override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
        val request = request
        // No one is waiting for this ad, so it is destroyed at once.
        if (request == null) {
            nativeLoader.destroy(ad)
            return
        }
        this.request = null

        if (nativeAdView != null) {
            // The template view is only logged; content is built from the MaxAd's assets.
            request.debug("Loaded template ad", 5)
        }

        val nativeAd = ad.nativeAd
        if (nativeAd == null) {
            MaxAdapterRegistry.handleFailure(request, ad, AdError(0, "Loaded but Ad assets is nil"))
            nativeLoader.destroy(ad)
            return
        }

        val content = AppLovinNativeAdContent(nativeAd, ad, this)
        val translatorAd = MaxAdapterRegistry.resolveWinnerAd(ad)
        MaxAdapterRegistry.applyAdInfo(content, ad, translatorAd, request)
        // When a winner ad was resolved, the loaded ad is removed from the SDK's winning ads.
        if (translatorAd != null) ad.asAppLovinAd()?.let {
            MaxAdapterRegistry.sdk?.removeWinningAd(it)
        }

        // Registered before onSuccess, so callbacks fired right after success can find it.
        synchronized(lock) {
            contentRefs.add(WeakReference(content))
        }
        request.onSuccess(content)
        ad.waterfall?.verifyWaterfall(request)
    }
}
