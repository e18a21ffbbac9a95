/*
 * Adapts a Google native ad to the mediation SDK's native content model. The init block copies
 * text, icon and media fields from the NativeAd, and attachWrapper may later overwrite media and
 * label fields from a bridged ad's own content. On render, the SDK's container is moved inside a
 * new NativeAdView and the asset views are registered on it; a wrapped content renders too, and
 * onDetachFromView undoes that nesting. createMediaContentView caches the view that
 * onRenderedInView later registers. After destroy, isExpired reports true and rendering fails with
 * NOT_READY.
 */
package com.velvovik.adapters.google

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.velvovik.adapters.google.wrapper.GoogleAdBridge
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.sdk.nativead.NativeAdAssetViews
import com.cleversolutions.ads.AdError
import com.google.android.gms.ads.nativead.AdChoicesView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.yandex.mobile.ads.nativeads.NativeAdException
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

class AdMobNativeAdContent(ad: NativeAd) : MediationNativeAdContent() {

    private var wrapper: GoogleAdBridge? = null
    private var mediaContentView: View? = null
    /**
     * Nullable so that destroy can drop it; a null value marks the content as expired and makes
     * onRenderedInView fail.
     */
    private var nativeAd: NativeAd? = ad

    init {
        headline = ad.headline
        body = ad.body
        callToAction = ad.callToAction
        starRating = ad.starRating
        advertiser = ad.advertiser
        store = ad.store
        price = ad.price
        adLabel = "Ad"

        ad.icon?.let {
            icon = it.drawable
            iconUri = it.uri
        }

        hasMediaContent = false
        val video = ad.mediaContent
        if (video != null) {
            mediaContentAspectRatio = video.aspectRatio
            hasVideoContent = video.hasVideoContent()
            hasMediaContent = true
            mediaImage = video.mainImage
        } else {
            // Without mediaContent, only the first image is used, and media stays absent when the
            // list is empty.
            ad.images.getOrNull(0)?.let {
                hasMediaContent = true
                mediaImage = it.drawable
                mediaImageUri = it.uri
                mediaContentAspectRatio = it.scale.toFloat()
                // A scale of 0 or 1 is treated as unknown and replaced by the drawable's intrinsic
                // ratio, e.g. 1200x628 gives about 1.91.
                if (mediaContentAspectRatio == 0f || mediaContentAspectRatio == 1f) {
                    mediaImage?.let {
                        mediaContentAspectRatio =
                            it.intrinsicWidth.toFloat() / it.intrinsicHeight
                    }
                }
            }
        }
        // Video needs 120 of height, while images need none.
        mediaContentHeightRequired = if (hasVideoContent) 120 else 0
    }

    override val isExpired: Boolean
        get() {
            if (super.isExpired || nativeAd == null) return true
            // A bridged ad can expire on its own; the log line is written only when level 3
            // logging is enabled.
            if (wrapper?.ad?.isExpired == true) {
                val listener = listener
                if (listener != null && listener.isDebugLogEnabled(3)) {
                    listener.debug("$sourceName: Content in Wrapper is Expired", 3)
                }
                return true
            }
            return false
        }

    private val wrappedContent: MediationNativeAdContent?
        get() = wrapper?.ad as? MediationNativeAdContent


    /**
     * The wrapped content's view is preferred; otherwise a Google AdChoicesView 20 dp square is
     * built, e.g. density 2.75 gives 55 px.
     */
    override fun createAdChoicesContentView(context: Context): View {
        return wrappedContent?.createAdChoicesContentView(context)
            ?: AdChoicesView(context).apply {
                val px = (20 * context.resources.displayMetrics.density).roundToInt()
                layoutParams = FrameLayout.LayoutParams(px, px)
            }
    }

    override fun createMediaContentView(context: Context): View? {
        // Built once and cached, so onRenderedInView registers the same MediaView or ImageView
        // that the SDK placed.
        if (mediaContentView == null) {
            val videoController = nativeAd?.mediaContent
            mediaContentView = if (videoController != null) {
                MediaView(context).also { it.mediaContent = videoController }
            } else super.createMediaContentView(context)
        }
        return mediaContentView
    }

    override fun destroy() {
        super.destroy()
        nativeAd?.destroy()
        nativeAd = null
        // Both the Google ad and the bridged ad are released.
        wrapper?.destroyAd()
        wrapper = null
    }

    override fun onDetachFromView(view: ViewGroup, container: ViewGroup, assets: NativeAdAssetViews) {
        super.onDetachFromView(view, container, assets)

        // Only a NativeAdView inserted by onRenderedInView is unwrapped; any other first child
        // leaves the layout as super set it.
        val contentView = view.getChildAt(0) as? NativeAdView ?: return
        // Errors from the wrapped detach are ignored, so the container is always restored.
        try {
            wrappedContent?.onDetachFromView(contentView, container, assets)
        } catch (_: Throwable) {
        }
        view.removeView(contentView)
        (container.parent as? ViewGroup)?.removeView(container)
        view.addView(container)
    }

    @Throws(NativeAdException::class)
    override fun onRenderedInView(
            view: ViewGroup,
            container: ViewGroup,
            assets: NativeAdAssetViews,
            listener: MediationAdListener
    ) {
        val ad = nativeAd
        if (ad == null) {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
            return
        }

        // The container is nested inside a fresh NativeAdView, which takes its place in view.
        view.removeView(container)
        val nativeAdView = NativeAdView(view.context)
        nativeAdView.addView(container)
        view.addView(nativeAdView)

        assets.headlineView?.let {
            nativeAdView.headlineView = it
        }
        assets.bodyView?.let {
            nativeAdView.bodyView = it
        }
        assets.callToActionView?.let {
            nativeAdView.callToActionView = it
        }
        assets.iconView?.let {
            nativeAdView.iconView = it
        }
        assets.advertiserView?.let {
            nativeAdView.advertiserView = it
        }

        assets.storeView?.let {
            nativeAdView.storeView = it
        }
        assets.priceView?.let {
            nativeAdView.priceView = it
        }
        assets.starRatingView?.let {
            nativeAdView.starRatingView = it
        }
        (assets.adChoicesView?.getChildAt(0) as? com.google.android.gms.ads.nativead.AdChoicesView)?.let {
            // Only matches the Google AdChoicesView made by createAdChoicesContentView's fallback.
            nativeAdView.adChoicesView = it
        }

        // Relies on mediaContentView from createMediaContentView; if that was never called, no
        // media view is registered.
        assets.mediaView?.let { cas ->
            mediaContentView?.let { content ->
                when (content) {
                    is MediaView -> {
                        nativeAdView.mediaView = content
                        // The SDK's scale type is passed on only when it differs from
                        // CENTER_INSIDE.
                        if (cas.imageScaleType != ImageView.ScaleType.CENTER_INSIDE)
                            content.setImageScaleType(cas.imageScaleType)
                    }
                    is ImageView -> nativeAdView.imageView = content
                }
            }
        }

        wrapper?.let {
            // The bridge gets the listener through a weak reference, so it does not hold it
            // strongly.
            it.listenerRef = WeakReference(listener)
            wrappedContent?.onRenderedInView(nativeAdView, container, assets, listener)
        }

        // The ad is bound last, after every asset view has been registered.
        nativeAdView.nativeAd = ad
    }

    /**
     * With a null wrapper, or one whose ad is not native content, the values from init stay; icon,
     * text and hasVideoContent are never copied.
     */
    internal fun attachWrapper(wrapper: GoogleAdBridge?) {
        this.wrapper = wrapper
        val content =
                wrappedContent ?: return
        mediaContentHeightRequired = content.mediaContentHeightRequired
        mediaContentAspectRatio = content.mediaContentAspectRatio
        hasMediaContent = content.hasMediaContent
        mediaImage = content.mediaImage
        mediaImageUri = content.mediaImageUri

        reviewCount = content.reviewCount
        adLabel = content.adLabel ?: "Ad"
    }
}
