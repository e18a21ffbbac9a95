/*
 * Starts loading an SDK native ad from a mediation request as soon as it is constructed and acts
 * as that ad's listener until the first load outcome. On success it wraps the ad in
 * VungleNativeAdContent, hands the listener over to that content and returns it through the
 * request. On failure it reports the mapped error. Either outcome clears both references, so the
 * request is answered only once.
 */
package com.velvovik.adapters.vungle

import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.vungle.ads.BaseAd
import com.vungle.ads.BaseAdListener
import com.vungle.ads.NativeAd
import com.vungle.ads.VungleError

internal class VungleNativeAdLoader(
    request: MediationNativeAdRequest
) : MediationAdLoader, BaseAdListener {

    /**
     * Nullable so it can be cleared after the first outcome, and later callbacks then find nothing
     * to answer.
     */
    private var request: MediationNativeAdRequest? = request
    private var nativeAd: NativeAd? = null

    init {
        // The UI context is preferred when the request has one, and the plain context is used
        // otherwise.
        val context = request.uiContext ?: request.context
        val nativeAd = NativeAd(context, request.unitId)
        nativeAd.adListener = this
        nativeAd.adOptionsPosition = request.adChoicesPlacement
        nativeAd.videoOptions.startMuted = request.isStartVideoMuted
        nativeAd.load(request.bidResponse)
        this.nativeAd = nativeAd
    }

    override fun onAdLoaded(baseAd: BaseAd) {
        // Returns early if a result was already delivered, so duplicate load callbacks are
        // ignored.
        val request = request ?: return
        val nativeAd = nativeAd ?: return
        this.request = null
        this.nativeAd = null

        val content = VungleNativeAdContent(nativeAd)
        content.creativeId = nativeAd.creativeId
        // From here on, impression, click and failure events go to the content and no longer to
        // this loader.
        nativeAd.adListener = content // Original one removed.
        request.onSuccess(content)
    }

    override fun onAdStart(baseAd: BaseAd) {
        // Dont care
    }

    override fun onAdImpression(baseAd: BaseAd) {
        // Dont care
    }

    override fun onAdClicked(baseAd: BaseAd) {
        // Dont care
    }

    override fun onAdEnd(baseAd: BaseAd) {
        // Dont care
    }

    override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
        // Does nothing if the request was already answered.
        request?.onFailure(adError.toAdError())
        request = null
        nativeAd = null
    }

    override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
        // Dont care
    }

    override fun onAdLeftApplication(baseAd: BaseAd) {
        // Dont care
    }
}
