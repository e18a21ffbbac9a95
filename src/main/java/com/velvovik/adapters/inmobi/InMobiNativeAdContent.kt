/*
 * Maps an InMobiNative ad into mediation native content. Text assets and flags are copied in init,
 * then overridden by the ad's JSON content when it is non-empty. Rendering registers the asset
 * views for tracking and detaching untracks them. Destroy also releases the InMobi object, and the
 * content counts as expired once the native ad is no longer ready.
 */
package com.velvovik.adapters.inmobi

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.sdk.nativead.NativeAdAssetViews
import com.inmobi.ads.InMobiNative
import com.inmobi.media.ads.nativeAd.InMobiNativeViewData
import kotlin.math.roundToInt

internal class InMobiNativeAdContent(
    private val nativeAd: InMobiNative
) : MediationNativeAdContent() {

    init {
        headline = nativeAd.adTitle
        body = nativeAd.adDescription
        callToAction = nativeAd.ctaText
        advertiser = nativeAd.advertiserName
        starRating = nativeAd.adRating.toDouble()
        hasVideoContent = nativeAd.isVideo

        nativeAd.adIcon?.url?.let {
            iconUri = Uri.parse(it)
        }

        // Default ratio, kept when neither the media view's layout params nor the JSON supply one.
        mediaContentAspectRatio = 1.9050859f
        nativeAd.mediaView?.layoutParams?.let {
            // The height check avoids dividing by zero; for example, 320 by 168 gives about 1.905.
            if (it.height > 0) {
                mediaContentAspectRatio = it.width.toFloat() / it.height
            }
        }

        val content = nativeAd.adContent
        if (content != null && content.length() > 0) {
            // When the JSON is non-empty, this replaces the adRating value, and becomes null if
            // "rating" is missing or not numeric.
            starRating = content.opt("rating")?.toString()?.toDoubleOrNull()
            price = content.opt("price")?.toString()
            // Only the key's presence matters; its value is not read.
            if (content.has("package_name")) {
                store = "Google Play"
            }
            content.optJSONObject("screenshots")?.run {
                // optDouble returns NaN for a missing or non-numeric value, so NaN leaves the
                // previous ratio in place.
                optDouble("aspectRatio").takeIf { !it.isNaN() }?.let {
                    mediaContentAspectRatio = it.toFloat()
                }
                // A missing or empty URL sets mediaImageUri to null.
                mediaImageUri = opt("url")?.toString()?.takeIf { it.isNotEmpty() }?.let {
                    Uri.parse(it)
                }
            }
            // The video ratio is applied after the screenshot ratio, so it wins for video ads.
            if (hasVideoContent) {
                content.optJSONObject("video")?.run{
                    optDouble("aspectRatio").takeIf { !it.isNaN() }?.let {
                        mediaContentAspectRatio = it.toFloat()
                    }
                }
            }
        }
    }

    override fun createAdChoicesContentView(context: Context): View? {
        // Sizes the icon at 20 by 15 dp in pixels; at density 2.0 that is 40 by 30. Returns null
        // if InMobi supplies no icon.
        return nativeAd.adChoiceIcon?.also {
            val density = context.resources.displayMetrics.density
            it.layoutParams = FrameLayout.LayoutParams(
                (20 * density).roundToInt(),
                (15 * density).roundToInt()
            )
        }
    }

    override fun createMediaContentView(context: Context): View? {
        return nativeAd.mediaView
    }

    override fun destroy() {
        super.destroy()
        nativeAd.destroy()
    }

    override fun isExpired(): Boolean {
        return super.isExpired() || !nativeAd.isReady
    }

    override fun onDetachFromView(
        renderingView: ViewGroup,
        renderingLayout: ViewGroup,
        assets: NativeAdAssetViews
    ) {
        super.onDetachFromView(renderingView, renderingLayout, assets)
        nativeAd.unTrackViews()
    }

    override fun onRenderedInView(
        renderingView: ViewGroup,
        renderingLayout: ViewGroup,
        assets: NativeAdAssetViews,
        listener: MediationAdListener
    ) {
        // Only the six text and icon asset views are passed to InMobi; the rendering view is the
        // tracking root.
        InMobiNativeViewData.Builder(renderingView)
            .setTitleView(assets.headlineView)
            .setCTAView(assets.callToActionView)
            .setAdvertiserView(assets.advertiserView)
            .setRatingView(assets.starRatingView)
            .setDescriptionView(assets.bodyView)
            .setIconView(assets.iconView)
            .also {
                nativeAd.registerViewForTracking(it.build())
            }
    }
}
