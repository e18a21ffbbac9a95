/*
 * Wraps one loaded Mintegral Campaign as a mediation native ad. The constructor copies its text,
 * rating, image URLs and drawables into the base asset fields, and works out the media aspect
 * ratio and whether the media is video. The instance is also the SDK's image-load listener, so
 * loadSuccess and loadError finish the load by calling request.onSuccess, sometimes only after a
 * second image load. Rendering registers the views with whichever handler exists, builds the media
 * view on first use, and may schedule a timed re-attach of that view, which video start or detach
 * cancels. destroy releases the handlers and drops the campaign, after which isExpired reports
 * true.
 */
package com.velvovik.adapters.mintegral

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.velvovik.sdk.nativead.NativeAdAssetViews
import com.cleversolutions.ads.AdError
import com.mbridge.msdk.foundation.entity.CampaignEx
import com.mbridge.msdk.nativex.view.MBMediaView
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.MBBidNativeHandler
import com.mbridge.msdk.out.MBNativeHandler
import com.mbridge.msdk.out.OnImageLoadListener
import com.mbridge.msdk.out.OnMBMediaViewListener
import com.mbridge.msdk.widget.MBAdChoice

class MintegralNativeAdContent(
    ad: Campaign,
    request: MediationNativeAdRequest,
    private var nativeHandler: MBNativeHandler?,
    private var bidNativeHandler: MBBidNativeHandler?
) : MediationNativeAdContent(), OnMBMediaViewListener, OnImageLoadListener {

    /**
     * Cleared once success is reported, so any later image callback returns at the first line of
     * loadSuccess.
     */
    private var request: MediationNativeAdRequest? = request
    /**
     * Becomes null when destroy runs; isExpired then reports true, and the view and load methods
     * check it before use.
     */
    private var campaign: Campaign? = ad
    private var mediaView: MBMediaView? = null
    private val videoStartMuted = request.isStartVideoMuted()
    /**
     * Delay in milliseconds before a rendered video media view is re-attached if playback has not
     * started, read from native_restore_ms and 500 when that parameter is absent.
     */
    private var restoreMs = request.getIntParameter("native_restore_ms", 500)
    /**
     * Pending re-attach task, cancelled by onVideoStart or onDetachFromView and cleared by the
     * task itself when it runs.
     */
    private var restoreJob: CASJob? = null

    init {
        headline = ad.getAppName()
        body = ad.getAppDesc()
        callToAction = ad.getAdCall()
        starRating = ad.getRating()
        reviewCount = ad.getNumberRating()

        adLabel = null

        // Only URLs that are not blank and are not the literal text null are parsed, so otherwise
        // the Uri fields stay unset.
        if (isUsableUrl(ad.getIconUrl())) iconUri = Uri.parse(ad.getIconUrl())
        if (isUsableUrl(ad.getImageUrl())) mediaImageUri = Uri.parse(ad.getImageUrl())

        icon = ad.getIconDrawable()
        mediaImage = ad.getBigDrawable()

        // First guess from the video URL; the dimension checks below can override it either way.
        hasVideoContent = ad is CampaignEx && isUsableUrl(ad.getVideoUrlEncode())
        // Ratio kept when neither size string parses.
        mediaContentAspectRatio = 1.7777778f
        mediaContentHeightRequired = 0

        // For example, a video resolution of 1280x720 sets the ratio to about 1.78 and marks
        // video, while an unparsable video resolution with an image size of 1200x600 sets the
        // ratio to 2.0 and turns video off.
        if (ad is CampaignEx) {
            // Real media dimensions, when present, decide the aspect ratio and content type
            if (parseAspectRatio(ad.getVideoResolution())) {
                hasVideoContent = true
            } else if (parseAspectRatio(ad.getImageSize())) {
                hasVideoContent = false
            }
        }
    }

    /**
     * Returns true only when the string splits on x into exactly two parts that both parse as
     * floats; 1280 or 16x9x2 return false, null returns false, and a non-numeric part throws
     * before the assignment, so the ratio stays unchanged.
     */
    private fun parseAspectRatio(size: String?): Boolean = try {
        val split = size?.split('x')
        if (split?.size == 2) {
            mediaContentAspectRatio = split[0].toFloat() / split[1].toFloat()
            true
        } else false
    } catch (_: Throwable) {
        false
    }

    private fun isUsableUrl(value: String?): Boolean {
        return value != null && value.trim().isNotEmpty() && value != "null"
    }

    override fun createAdChoicesContentView(context: Context): View? {
        // Returns null once the campaign is gone, so no choices view is built after destroy.
        return campaign?.let {
            MBAdChoice(context).apply {
                setCampaign(it)
            }
        }
    }

    override fun createMediaContentView(context: Context): View? {
        val ad = campaign
        // The media view is built once and the cached instance is returned on later calls; sound
        // is on exactly when the request did not ask to start muted, and this object receives its
        // media callbacks.
        if (mediaView == null && ad != null) {
            val mediaView = MBMediaView(context)
            mediaView.setVideoSoundOnOff(!videoStartMuted)
            mediaView.setOnMediaViewListener(this)
            mediaView.setAllowVideoRefresh(false)
            mediaView.setNativeAd(ad)
            this.mediaView = mediaView
        }
        return mediaView
    }

    override fun destroy() {
        super.destroy()
        mediaView?.destory()
        mediaView = null

        // Each existing handler loses its listener before release, so teardown sends no callbacks
        // into this object.
        bidNativeHandler?.apply {
            setAdListener(null)
            bidRelease()
        }
        bidNativeHandler = null

        nativeHandler?.apply {
            setAdListener(null)
            release()
        }
        nativeHandler = null
        campaign = null
    }

    override fun isExpired(): Boolean {
        return super.isExpired() || campaign == null
    }

    override fun loadError(msg: String?) {
        // An image failure still finishes the load: reqType 100 matches neither branch below, so
        // the ad is reported as loaded with whatever images it already has.
        loadSuccess(null, 100)
    }

    override fun loadSuccess(drawable: Drawable?, reqType: Int) {
        val request = request ?: return
        val ad = campaign
        if (ad == null) {
            request.onFailure(AdError(0, "Loaded ad is lost"))
            return
        }

        when (reqType) {
            // After the icon is refreshed, a media image URL with no image yet starts a second
            // async load with this object as listener, and success waits for that next callback.
            2 -> {
                icon = ad.getIconDrawable()
                if (mediaImageUri != null && mediaImage == null) {
                    // Wait for the media image before reporting success
                    ad.loadImageUrlAsyncWithBlock(this)
                    return
                }
            }

            3 -> {
                // This callback copies the big drawable into mediaImage before success is
                // reported.
                mediaImage = ad.getBigDrawable()
            }
        }
        request.onSuccess(this)
        this.request = null
    }

    override fun onDetachFromView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews
    ) {
        super.onDetachFromView(view, container, assets)
        // Cancels any pending re-attach so it cannot act on a view that is no longer shown.
        restoreJob?.cancelJob()
        restoreJob = null
        val ad = campaign ?: return
        bidNativeHandler?.unregisterView(null, assets.getClickableViews(), ad)
        nativeHandler?.unregisterView(null, assets.getClickableViews(), ad)
    }

    override fun onRenderedInView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews,
        listener: MediationAdListener
    ) {
        // Rendering needs a live campaign; after destroy this throws instead of registering.
        val ad = campaign ?: throw UnsupportedOperationException()

        // Only video content that already has a media view schedules the re-attach, which runs on
        // the main thread after restoreMs unless onVideoStart cancels it first.
        if (mediaView != null && hasVideoContent) {
            restoreJob = CASHandler.main(restoreMs) {
                reattachMediaView(this)
            }
        }
        val clickableViews = assets.getClickableViews()
        // The bid handler is used when present; nativeHandler is used only when bidNativeHandler
        // is null.
        bidNativeHandler?.registerView(view, clickableViews, ad)
            ?: nativeHandler?.registerView(view, clickableViews, ad)
    }

    override fun onExitFullscreen() = Unit

    override fun onVideoStart() {
        // Playback has started, so the scheduled re-attach is no longer needed.
        restoreJob?.cancelJob()
        restoreJob = null
    }

    override fun onStartRedirection(defaultCampaign: Campaign?, url: String?) = Unit

    override fun onFinishRedirection(defaultCampaign: Campaign?, url: String?) = Unit

    override fun onRedirectionFailed(defaultCampaign: Campaign?, url: String?) = Unit

    override fun onVideoAdClicked(defaultCampaign: Campaign?) {
        listener?.onAdClicked(this)
    }

    override fun onEnterFullscreen() = Unit

    companion object {
        // Re-adds the media view to its parent when the video has not started in time
        private inline fun reattachMediaView(instance: MintegralNativeAdContent) {
            // The job reference is cleared first; a media view with no ViewGroup parent is left in
            // place.
            instance.restoreJob = null
            val mediaView = instance.mediaView
            if (mediaView != null) {
                val mediaParent = mediaView.parent as? ViewGroup
                if (mediaParent != null) {
                    mediaParent.removeView(mediaView)
                    mediaParent.addView(mediaView)
                }
            }
        }
    }
}
