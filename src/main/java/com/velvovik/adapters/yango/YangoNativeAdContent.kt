/*
 * Adapts a loaded Yandex native ad to the mediation native content model. The constructor copies
 * text and bitmap assets into the base-class fields and decides whether media content exists and
 * what its aspect ratio is. onRenderedInView then wraps the publisher's rendered container in a
 * NativeAdView and binds the asset views so the Yandex SDK can track them. The instance registers
 * itself as the ad's event listener at construction and unregisters in destroy.
 * createMediaContentView has to run before onRenderedInView, because the binder receives the
 * cached mediaView field, which otherwise stays null.
 */
package com.velvovik.adapters.yango

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.sdk.nativead.NativeAdAssetViews
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.nativeads.MediaView
import com.yandex.mobile.ads.nativeads.NativeAd
import com.yandex.mobile.ads.nativeads.NativeAdEventListener
import com.yandex.mobile.ads.nativeads.NativeAdException
import com.yandex.mobile.ads.nativeads.NativeAdType
import com.yandex.mobile.ads.nativeads.NativeAdView
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder
import kotlin.math.roundToInt

internal class YangoNativeAdContent(
    private val nativeAd: NativeAd,
    context: Context
) : MediationNativeAdContent(),
    NativeAdEventListener {

    /**
     * Created lazily by createMediaContentView and reused on later calls, so the view handed out
     * is the same one bound in onRenderedInView.
     */
    private var mediaView: MediaView? = null

    init {
        nativeAd.setNativeAdEventListener(this)

        creativeId = nativeAd.creativeId

        val assets = nativeAd.adAssets
        headline = assets.title
        advertiser = assets.domain
        adLabel = assets.sponsored
        callToAction = assets.callToAction
        price = assets.price
        // The warning text, when present, is shown in place of the body
        body = assets.warning ?: assets.body

        assets.icon?.let {
            icon = BitmapDrawable(context.resources, it.bitmap)
        }

        assets.image?.let {
            mediaImage = BitmapDrawable(context.resources, it.bitmap)
        }

        // Starts from no media, and either the media asset or the fallback image below switches it
        // on.
        hasMediaContent = false
        mediaContentHeightRequired = 0

        val media = assets.media
        if (media != null) {
            hasMediaContent = true
            hasVideoContent = nativeAd.adType === NativeAdType.MEDIA
            mediaContentAspectRatio = media.aspectRatio
        } else {
            val image = mediaImage
            if (image != null) {
                hasMediaContent = true
                // The aspect ratio comes from the bitmap's intrinsic size, so a 1200x600 image
                // gives 2.0.
                mediaContentAspectRatio = image.intrinsicWidth.toFloat() / image.intrinsicHeight
            }
        }

        starRating = assets.rating?.toDouble()
        reviewCount = assets.reviewCount
    }

    override fun createAdChoicesContentView(context: Context): View? {
        // With no feedback available there is no AdChoices view; otherwise an empty ImageView of
        // 15x18 dp is returned (45x54 px at density 3), which onRenderedInView later binds as the
        // feedback view.
        if (!nativeAd.adAssets.isFeedbackAvailable) return null
        return ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            val density = context.resources.displayMetrics.density
            layoutParams = FrameLayout.LayoutParams(
                (15f * density).roundToInt(),
                (18f * density).roundToInt()
            )
        }
    }

    override fun createMediaContentView(context: Context): View? {
        // A MediaView is created only when the constructor found media content; otherwise this
        // stays null.
        if (mediaView == null && hasMediaContent) {
            mediaView = MediaView(context)
        }
        return mediaView
    }

    override fun destroy() {
        super.destroy()
        nativeAd.setNativeAdEventListener(null)
    }

    override fun onAdClicked() {
        listener?.onAdClicked(this)
    }

    override fun onImpression(impressionData: ImpressionData?) {
        YangoAdHelper.reportImpression(this, impressionData)
    }

    override fun onLeftApplication() {
    }

    override fun onReturnedToApplication() {
    }

    @Throws(NativeAdException::class)
    override fun onRenderedInView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews,
        listener: MediationAdListener
    ) {
        val context = view.context

        // Wrap the rendered container into the SDK's own ad view
        val adView = NativeAdView(context)
        // The container is detached before being added to adView, because an Android View can have
        // only one parent and adding a child that still has one throws.
        view.removeView(container)
        adView.addView(container)
        view.addView(adView)

        // The feedback view is taken as the first child of the AdChoices container, and it is
        // passed as null if that child is not an ImageView.
        val binder = NativeAdViewBinder.Builder(adView)
            .setTitleView(assets.headlineView)
            .setDomainView(assets.advertiserView)
            .setCallToActionView(assets.callToActionView)
            .setPriceView(assets.priceView)
            .setSponsoredView(assets.adLabelView)
            .setReviewCountView(assets.reviewCountView)
            .setIconView(assets.iconView)
            .setMediaView(mediaView)
            .setFeedbackView(assets.adChoicesView?.getChildAt(0) as? ImageView)

        assets.bodyView?.let {
            // The body view shows either the warning or the body text (see the constructor), so
            // matching its text against the warning decides which binder slot it fills.
            if (it.text == nativeAd.adAssets.warning) {
                binder.setWarningView(it)
            } else {
                binder.setBodyView(it)
            }
        }

        // bindNativeAd may throw NativeAdException, which is declared so that it propagates to the
        // caller.
        nativeAd.bindNativeAd(binder.build())
        adView.visibility = View.VISIBLE
    }

}
