/*
 * Starts an InMobi native load as soon as it is constructed, using the bid payload when the
 * request carries one. It also serves as the native ad's event listener. The first load result
 * consumes the request. On success the ad is wrapped in InMobiNativeAdContent, and that content's
 * listener then receives impression, click and full-screen events.
 */
package com.velvovik.adapters.inmobi

import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiNative
import com.inmobi.ads.listeners.NativeAdEventListener

internal class InMobiNativeLoader(
    request: MediationNativeAdRequest,
    placementId: Long
) : NativeAdEventListener(), MediationAdLoader {

    /**
     * Set to null after the first success or failure, so duplicate load callbacks are ignored.
     */
    private var request: MediationNativeAdRequest? = request

    private val nativeAd: InMobiNative =
        InMobiNative(request.context, placementId, this).apply {
            setExtras(InMobiUtils.buildRequestParams(request))
            val bidResponse = request.bidResponse
            if (bidResponse != null) {
                load(bidResponse.toByteArray())
            } else {
                load()
            }
        }

    private var content: InMobiNativeAdContent? = null

    override fun onAdLoadSucceeded(ad: InMobiNative, info: AdMetaInfo) {
        val request = request ?: return
        this.request = null
        val content = InMobiNativeAdContent(ad).also {
            InMobiUtils.applyBidInfo(info, it,request)
        }
        this.content = content
        request.onSuccess(content)
    }

    /**
     * A failure reports the error and leaves content unset.
     */
    override fun onAdLoadFailed(ad: InMobiNative, requestStatus: InMobiAdRequestStatus) {
        val error = InMobiUtils.toAdError(requestStatus)
        request?.onFailure(error)
        request = null
    }

    override fun onAdImpression(ad: InMobiNative) {
        // Events that arrive before a successful load are dropped, because content is still null.
        content?.listener?.onAdImpression(content!!)
    }

    override fun onAdFullScreenDisplayed(ad: InMobiNative) {
        content?.listener?.onAdShowed(content!!)
    }

    override fun onAdClicked(ad: InMobiNative) {
        content?.listener?.onAdClicked(content!!)
    }

    override fun onAdFullScreenDismissed(ad: InMobiNative) {
        content?.listener?.onAdDismissed(content!!)
    }
}
