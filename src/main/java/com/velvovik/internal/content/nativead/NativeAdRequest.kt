package com.velvovik.internal.content.nativead

import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS

/**
 * The request of a native ad, and the base of the other formats' requests, which carry its
 * AdChoices placement and video mute choice along.
 */
internal open class NativeAdRequest(format: AdFormat, casId: String) : ContentAdRequest(format, casId),
    MediationNativeAdRequest {

    /**
     * Null means no explicit choice was made.
     */
    internal var videoMuted: Boolean? = null

    /** Position of the request in a queue of native loads. */
    @JvmField
    var index = 0
    /**
     * Placement 1 is the default until setAdChoicesPlacement or a ready request overrides it.
     */
    private var adChoicesPlacement = 1

    /**
     * Takes over the ready request's AdChoices placement and mute choice, so settings made on that
     * request apply to this one.
     */
    override fun onRequestReady(request: ContentAdRequest) {
        if (request is NativeAdRequest) {
            adChoicesPlacement = request.adChoicesPlacement
            // Null is copied too, so the request falls back to the global muted setting.
            videoMuted = request.videoMuted
        }
    }

    /**
     * Native content has no size to apply; subclasses that do override this.
     */
    override fun setAdSize(value: AdSize) {}

    /**
     * Overrides the default and any value copied from a ready request.
     */
    final override fun setAdChoicesPlacement(placement: Int) {
        adChoicesPlacement = placement
    }

    final override fun setVideoMuted(muted: Boolean) {
        videoMuted = muted
    }

    final override fun getAdChoicesPlacement() = adChoicesPlacement

    /**
     * An explicit mute choice wins; otherwise the global ad sound setting decides.
     */
    final override fun isStartVideoMuted() = videoMuted ?: CAS.settings.mutedAdSounds

    /**
     * A null error in finishLoad marks the load as successful.
     */
    final override fun onSuccess(ad: MediationNativeAdContent) {
        finishLoad(ad, null)
    }
}
