/*
 * Loads a Yandex native ad for a mediation request and returns it as a YangoNativeAdContent.
 * loadAdUI records the request as pending and builds the request configuration from the unit id,
 * helper parameters, bid response and the global CAS targeting options. It then starts the load on
 * a NativeAdLoader that is reused across calls. Either load callback detaches the listener and
 * clears the pending request, and hasPendingRequest reports whether a load is still outstanding.
 */
package com.velvovik.adapters.yango

import com.velvovik.mediation.core.MediationAdLoaderUI
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.cleversolutions.ads.android.CAS
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.nativeads.NativeAd
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener
import com.yandex.mobile.ads.nativeads.NativeAdLoader
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration

class YangoNativeAdLoader : MediationAdLoaderUI,
    NativeAdLoadListener {

    private var nativeAdLoader: NativeAdLoader? = null
    /**
     * Holds only the latest request, so a new loadAdUI call overwrites one that is still pending.
     */
    private var pendingRequest: MediationNativeAdRequest? = null

    fun hasPendingRequest(): Boolean = pendingRequest != null

    override fun loadAdUI(request: MediationAdUnitRequest) {
        pendingRequest = request.forNativeAd()

        val config = NativeAdRequestConfiguration.Builder(request.unitId).apply {
            setShouldLoadImagesAutomatically(true)
            setParameters(YangoAdHelper.createParameters(request))
            request.bidResponse?.let {
                setBiddingData(it)
            }
            val options = CAS.targetingOptions
            // An age of 0 or below is left unset.
            if (options.age > 0) {
                setAge(options.age.toString())
            }
            // Gender codes 1 and 2 map to male and female, and any other value leaves gender
            // unset.
            if (options.gender == 1) {
                setGender("male")
            } else if (options.gender == 2) {
                setGender("female")
            }
            options.location?.let { setLocation(it) }
            options.keywords?.let { tags ->
                if (tags.isNotEmpty()) {
                    setContextTags(tags.toList())
                }
            }
        }.build()

        // The loader is created on first use and kept for later requests.
        val adLoader = nativeAdLoader
            ?: NativeAdLoader(request.context)
                .also { nativeAdLoader = it }

        adLoader.setNativeAdLoadListener(this)
        adLoader.loadAd(config)
    }

    override fun onAdFailedToLoad(error: AdRequestError) {
        nativeAdLoader?.setNativeAdLoadListener(null)
        pendingRequest?.let {
            YangoAdHelper.reportError(it, error)
        }
        pendingRequest = null
    }

    override fun onAdLoaded(nativeAd: NativeAd) {
        // A loaded ad that arrives with no pending request is dropped.
        val request = pendingRequest ?: return
        pendingRequest = null

        nativeAdLoader?.setNativeAdLoadListener(null)
        val content = YangoNativeAdContent(nativeAd, request.context)
        request.onSuccess(content)
    }
}
