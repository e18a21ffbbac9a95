package com.velvovik.internal.content.nativead

import android.content.Context
import com.velvovik.internal.content.AdContent
import com.velvovik.internal.content.AdImpression
import com.velvovik.mediation.debug
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.OnAdImpressionListener
import com.velvovik.sdk.nativead.NativeAdContentCallback
import com.cleversolutions.ads.AdError

internal class NativeAdLoader(
    context: Context,
    casId: String,
    private val contentCallback: NativeAdContentCallback
) : AdContent(context, NativeAdRequest(AdFormat.NATIVE, casId).apply { videoMuted = true }) {

    // Number of loads still queued; each failed attempt without an error consumes one.
    internal var pendingRequests = 0
    internal var impressionListener: OnAdImpressionListener? = null

    override fun onLoaded(ad: MediationAd) {
        val ad = ad as MediationNativeAdContent
        val impression = AdImpression(ad, AdFormat.NATIVE, request.casId, request.elapsedTime, 0)
        val content = NativeAdContentImpl(ad, contentCallback, impression, request.index)
        content.impressionListener = impressionListener
        contentCallback.onNativeAdLoaded(content, content.impression)
        // The next request starts once this ad is delivered: starting a load cancels the
        // content's pending job, which until now was this ad's delivery.
        if (pendingRequests > 0) requestNext()
    }

    override fun onLoadFailed(error: AdError) {
        contentCallback.onNativeAdFailedToLoad(error)
    }

    override fun notifyError(e: AdError?) {
        // A real error clears the whole queue; a null error (a loaded ad) only drops one request,
        // and onLoaded starts the next.
        if (e == null) pendingRequests-- else pendingRequests = 0
        if (pendingRequests <= 0) request.notifyLoadFailure(this, e)
    }

    private fun requestNext() {
        debug("Requests left in the queue: $pendingRequests", 3)
        // Flags are reset so requestNext starts a fresh attempt instead of being treated as a
        // retry of the one in progress.
        isLoading = false
        isLoaded = false
        reloadCount = 0
        scheduleLoad()
    }
}
