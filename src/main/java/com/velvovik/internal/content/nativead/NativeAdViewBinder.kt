/*
 * Static helpers copy a mediation native ad's assets into the asset views of a CASNativeView: text
 * fields, star rating, media, AdChoices and icon. Each helper skips a view the layout lacks and
 * hides a view whose asset is missing. This lets one layout be bound to ads with different sets of
 * assets, and rebinding clears what an earlier ad left behind.
 */
package com.velvovik.internal.content.nativead

import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.velvovik.internal.removeFromParent
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.debug
import com.velvovik.sdk.nativead.CASChoicesView
import com.velvovik.sdk.nativead.CASNativeView
import kotlin.math.roundToInt

/** Sets the assets of a native ad into the asset views of a CASNativeView. */
internal abstract class NativeAdViewBinder {

    companion object {

        /**
         * The star rating is shown only when starRatingView is a TextView, rounded to one decimal
         * place. For example, 4.36 becomes 43.6, rounds to 44 and formats as 4.4, using the
         * default locale's decimal separator.
         */
        fun bindText(assets: CASNativeView, ad: MediationNativeAdContent) {
            assets.headlineView.setTextOrHide(ad.headline)
            assets.bodyView.setTextOrHide(ad.body)
            assets.callToActionView.setTextOrHide(ad.callToAction)
            assets.advertiserView.setTextOrHide(ad.advertiser)
            assets.storeView.setTextOrHide(ad.store)
            assets.priceView.setTextOrHide(ad.price)
            assets.adLabelView.setTextOrHide(ad.adLabel)
            assets.reviewCountView.setTextOrHide(ad.reviewCount)

            (assets.starRatingView as? TextView)?.setTextOrHide(
                ad.starRating?.let {
                    "%.1f".format((it * 10).roundToInt() / 10.0)
                }
            )
        }

        fun bindMedia(adView: CASNativeView, ad: MediationNativeAdContent) {
            // Layouts without a media view skip media entirely; otherwise the old content is
            // removed first, so a rebind does not stack two media views.
            val mediaView = adView.mediaView ?: return
            mediaView.removeAllViews()
            // With a known template size, a height below what the ad's media requires hides the
            // media view and returns from bindMedia; for example, a height of 250 against a
            // required 300 hides it. Only heights above 300 change the width.
            adView.renderer.adSize?.let { adSize ->
                if (adSize.height < ad.mediaContentHeightRequired) {
                    mediaView.visibility = View.GONE
                    return
                }

                if (adSize.height > 300) {
                    // Cropped images fill the width, other content wraps it
                    mediaView.layoutParams?.let { params ->
                        params.width = if (mediaView.imageScaleType == ImageView.ScaleType.CENTER_CROP)
                            ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
                        mediaView.layoutParams = params
                    }
                }
            }
            // If the ad gives no media view, the container is hidden and, with debug on, a message
            // is logged through the ad's listener.
            val content = ad.createMediaContentView(mediaView.context)
            if (content == null) {
                mediaView.visibility = View.GONE
                if (SdkSettings.isDebugEnabled)
                    ad.listener?.debug("MediaContentView is null", Log.INFO)
                return
            }
            // removeFromParent runs before addView, and addView throws IllegalStateException when
            // the child already has a parent.
            content.removeFromParent()
            // The media view's aspect ratio follows the ad, and only ImageView content takes the
            // media view's scale type.
            mediaView.aspectRatio = ad.mediaContentAspectRatio
            (content as? ImageView)?.scaleType = mediaView.imageScaleType
            mediaView.addView(content, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
            mediaView.visibility = View.VISIBLE
        }

        fun TextView?.setTextOrHide(text: String?) {
            if (this == null) return
            // Any click listener on the view is cleared. A null text is set as it is and, like
            // empty text, makes the view GONE.
            if (hasOnClickListeners()) setOnClickListener(null)
            setText(text)
            visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        fun bindAdChoices(assets: CASNativeView, container: FrameLayout, location: Int, ad: MediationNativeAdContent) {
            // An existing AdChoices view is reused; otherwise one is created, stored on assets and
            // added to the given container, so later binds reuse it.
            val view = assets.adChoicesView ?: CASChoicesView(container.context).also {
                assets.adChoicesView = it
                container.addView(it)
            }
            // Location 0 gives top-left, 2 gives bottom-right and 3 gives bottom-left; 1 and any
            // other value give top-right.
            view.gravity = when (location) {
                0 -> Gravity.TOP or Gravity.LEFT
                2 -> Gravity.BOTTOM or Gravity.RIGHT
                3 -> Gravity.BOTTOM or Gravity.LEFT
                else -> Gravity.TOP or Gravity.RIGHT
            }
            view.removeAllViews()
            // If the ad gives no AdChoices content, the view is left empty and its visibility is
            // not changed.
            val content = ad.createAdChoicesContentView(view.context) ?: return
            content.removeFromParent()
            view.addView(content)
            view.visibility = View.VISIBLE
        }

        fun bindIcon(assets: CASNativeView, ad: MediationNativeAdContent) {
            val iconView = assets.iconView ?: return
            if (iconView.contentDescription == null) {
                iconView.contentDescription = "Ads icon"
            }

            try {
                // A failure to cancel is logged, and binding continues.
                SdkSettings.imageLoader.cancel(iconView)
            } catch (t: Throwable) {
                ErrorLogger.log(t, StringBuilder("Failed to cancel load image "), SdkSettings, Log.ERROR)
            }

            val icon = ad.icon
            // The drawable is set even when it is null, which clears an earlier image; an
            // in-memory drawable takes priority over the URI.
            iconView.setImageDrawable(icon)
            if (icon != null) {
                iconView.visibility = View.VISIBLE
                return
            }
            val iconUri = ad.iconUri
            // A null or Uri.EMPTY URI hides the icon; otherwise the icon view is made visible
            // before the image loader loads into it.
            if (iconUri == null || iconUri == Uri.EMPTY) {
                iconView.visibility = View.GONE
                return
            }
            iconView.visibility = View.VISIBLE
            SdkSettings.imageLoader.load(iconView, iconUri)
        }
    }
}
