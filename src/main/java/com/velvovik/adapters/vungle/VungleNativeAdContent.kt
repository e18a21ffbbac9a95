/*
 * Wraps a loaded SDK NativeAd as mediation native content. Assets are copied once at construction,
 * and empty strings become null so they count as absent. The media view and the ad-choices frame
 * are created lazily and cached for reuse. The first render registers them with the SDK. Once the
 * loader sets this object as the ad's listener, SDK impression, click and failure callbacks are
 * forwarded to the mediation listener. destroy drops the cached views and unregisters the SDK
 * view.
 */
package com.velvovik.adapters.vungle

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.nativead.NativeAdAssetViews
import com.vungle.ads.BaseAd
import com.vungle.ads.BaseAdListener
import com.vungle.ads.NativeAd
import com.vungle.ads.VungleError
import com.vungle.ads.internal.ui.view.MediaView
import kotlin.math.roundToInt

internal class VungleNativeAdContent(
    private val nativeAd: NativeAd
) : MediationNativeAdContent(), BaseAdListener {

    /**
     * Cached between calls so that every render and the SDK registration share one MediaView;
     * destroy resets it to null.
     */
    private var mediaView: MediaView? = null
    private var adChoicesView: FrameLayout? = null
    /**
     * Becomes true after the first registerViewForInteraction and is never reset, so the ad
     * registers with the SDK at most once.
     */
    private var viewRegistered = false

    init {
        setHeadline(nativeAd.adTitle.ifEmpty { null })
        setBody(nativeAd.adBodyText.ifEmpty { null })
        // The call-to-action is left unset when the SDK reports there is none, even if it has
        // text.
        if (nativeAd.hasCallToAction()) {
            setCallToAction(nativeAd.adCallToActionText.ifEmpty { null })
        }
        setStarRating(nativeAd.adStarRating)
        setAdvertiser(nativeAd.adSponsoredText.ifEmpty { null })
        // An empty icon string gives no URI, and any other value is parsed as a Uri.
        setIconUri(nativeAd.appIcon.ifEmpty { null }?.let { Uri.parse(it) })
        setMediaContentAspectRatio(nativeAd.mediaAspectRatio)
        setHasMediaContent(true)
        setHasVideoContent(nativeAd.hasVideoContent())
        setMediaContentHeightRequired(0)
    }

    override fun createAdChoicesContentView(context: Context): FrameLayout {
        // Returns the cached frame, so repeated renders pass the same ad-choices view to the SDK.
        adChoicesView?.also { return it}

        val logo = FrameLayout(context)
        // A 20dp square converted to pixels: at density 2.625, 20 × 2.625 = 52.5, which roundToInt
        // makes 53.
        val logoSize = (20 * context.resources.displayMetrics.density).roundToInt()
        logo.layoutParams = ViewGroup.LayoutParams(logoSize, logoSize)
        adChoicesView = logo
        return logo
    }

    override fun createMediaContentView(context: Context): MediaView {
        var mediaContentView = mediaView
        if (mediaContentView == null) {
            mediaContentView = MediaView(context)
            setMediaContentAspectRatio(nativeAd.mediaAspectRatio)
            mediaView = mediaContentView
        }
        return mediaContentView
    }

    override fun onRenderedInView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews,
        listener: MediationAdListener
    ) {
        val mediaView = createMediaContentView(view.context)
        val clickableViews = assets.clickableViews
        // The media view is added to the asset's clickable list, so it is clickable together with
        // the other assets.
        clickableViews.add(mediaView)

        // Later renders only hand the clickable views to overrideClickHandling, and those clicks
        // reach onClick, which calls performCTA.
        if (viewRegistered) {
            overrideClickHandling(clickableViews)
        } else {
            nativeAd.registerViewForInteraction(
                /*viewAdChoices = */createAdChoicesContentView(view.context),
                /*mediaView = */mediaView,
                /*vungleImageView = */assets.iconView,
                /*components = */clickableViews
            )
            viewRegistered = true
        }
    }

    override fun onClick(v: View?) {
        nativeAd.performCTA()
    }

    override fun destroy() {
        super.destroy()
        setIcon(null)
        setMediaImage(null)
        mediaView = null
        adChoicesView = null

        // Local references are cleared first, and the SDK view is unregistered inside a block
        // given to CASHandler.main.
        CASHandler.main {
            nativeAd.unregisterView()
        }
    }

    override fun onAdLoaded(baseAd: BaseAd) {
        // Dont care
    }

    override fun onAdStart(baseAd: BaseAd) {
        // Dont care
    }

    override fun onAdImpression(baseAd: BaseAd) {
        // Delivered only while the SDK's adListener points to this object, which the loader sets
        // after loading.
        listener?.onAdImpression(this)
    }

    override fun onAdClicked(baseAd: BaseAd) {
        listener?.onAdClicked(this)
    }

    override fun onAdEnd(baseAd: BaseAd) {
        // Dont care
    }

    /**
     * A load failure that arrives after the content exists is reported the same way as a play
     * failure.
     */
    override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
        onAdFailedToPlay(baseAd, adError)
    }

    override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
        // Both failure paths reach the mediation listener as a show failure with the mapped
        // AdError.
        listener?.onAdFailedToShow(this, adError.toAdError())
    }

    override fun onAdLeftApplication(baseAd: BaseAd) {
        // Dont care
    }
}
