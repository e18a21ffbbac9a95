/*
 * Wraps one loaded AppLovin MAX native ad as mediation content. The constructor copies the ad's
 * assets into the base class fields, and ApplovinNativeAd wrappers then override several of them.
 * When the ad is shown, onRenderedInView builds an AppLovinNativeAdView around the caller's
 * container, binds the asset views by id and asks the loader's nativeLoader to render it.
 * onDetachFromView reverses that layout. adInfo is shared state with AppLovinNativeAdLoader, which
 * matches callbacks to this content by comparing it; destroy clears it, after which expiry checks
 * report true and the loader prunes the entry.
 */
package com.velvovik.adapters.applovin

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.nativeAds.MaxNativeAd
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.velvovik.adapters.applovin.core.ApplovinNativeAd
import com.velvovik.adapters.applovin.core.ListenerProxy
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.sdk.nativead.NativeAdAssetViews
import com.cleversolutions.ads.AdError
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

internal class AppLovinNativeAdContent(
    ad: MaxNativeAd,
    info: MaxAd,
    private val loader: AppLovinNativeAdLoader
) : MediationNativeAdContent() {

    /**
     * Only destroy sets this to null. AppLovinNativeAdLoader.findContent matches on identity with
     * this value and drops entries where it is null.
     */
    var adInfo: MaxAd? = info
        private set

    init {
        headline = ad.title
        body = ad.body
        advertiser = ad.advertiser
        callToAction = ad.callToAction
        starRating = ad.starRating
        adLabel = "Ad"
        mediaContentAspectRatio = ad.mediaContentAspectRatio
        // Stays 0 unless an ApplovinNativeAd wrapper supplies its own height below.
        mediaContentHeightRequired = 0
        hasVideoContent = ad.mediaView != null
        // Starts true only when a media view exists; a main image below also sets it to true.
        hasMediaContent = hasVideoContent

        val imageIcon = ad.icon
        if (imageIcon != null) {
            icon = imageIcon.drawable
            iconUri = imageIcon.uri
        }

        val imageCover = ad.mainImage
        if (imageCover != null) {
            mediaImage = imageCover.drawable
            mediaImageUri = imageCover.uri
            hasMediaContent = true
        }

        // Runs last, so the wrapper's values replace the video flag, the "Ad" label and the height
        // set above.
        if (ad is ApplovinNativeAd) {
            val content = ad.nativeContent()
            hasVideoContent = content.hasVideoContent
            mediaContentHeightRequired = content.mediaContentHeightRequired
            reviewCount = content.reviewCount
            adLabel = content.adLabel
            price = content.price
            store = content.store
        }
    }

    /**
     * Gives a view a generated id if it has none, so the binder can find it by id; a null view
     * yields View.NO_ID, which leaves that asset unbound.
     */
    private fun View?.ensureViewId(): Int {
        return this?.also { view ->
            if (view.id == View.NO_ID) view.id = View.generateViewId()
        }?.id ?: View.NO_ID
    }

    /**
     * Returns null when the ad is destroyed or has no options view. The source view is first taken
     * out of any old parent, because a view that already has a parent cannot be added again;
     * errors from that removal are ignored.
     */
    override fun createAdChoicesContentView(context: Context): View? {
        return adInfo?.nativeAd?.optionsView?.let { sourceAdView ->
            try {
                ((sourceAdView.parent as? ViewGroup)?.removeView(sourceAdView))
            } catch (e: Throwable) {
            }
            FrameLayout(context).apply {
                addView(sourceAdView)
                // 15 dp square, e.g. density 2.75 gives 41.25, which rounds to 41 px.
                val sizePx = (context.resources.displayMetrics.density * 15f).roundToInt()
                layoutParams = FrameLayout.LayoutParams(sizePx, sizePx)
            }
        }
    }

    override fun createMediaContentView(context: Context): View? {
        // Falls back to the base media view when AppLovin supplies none.
        return adInfo?.nativeAd?.mediaView ?: super.createMediaContentView(context)
    }

    override fun destroy() {
        super.destroy()
        // Clearing adInfo before destroying makes a second destroy call a no-op.
        adInfo?.let {
            adInfo = null
            loader.nativeLoader.destroy(it)
        }
    }

    /**
     * Checks in order: base expiry, destroyed content or missing MAX native ad, the SDK's own
     * flag, then the wrapper content. The debug lines are built only when level 3 logging is on.
     */
    override fun isExpired(): Boolean {
        if (super.isExpired()) return true
        val nativeAd = adInfo?.nativeAd
        if (nativeAd == null) {
            listener?.let {
                if (it.isDebugLogEnabled(3)) {
                    val message = if (adInfo == null) "AL Ad Info not found"
                    else "AL Native Ad not found"
                    it.debug("$sourceName: $message", 3)
                }
            }
            return true
        }

        if (nativeAd.isExpired) return true

        if (nativeAd is ApplovinNativeAd && nativeAd.nativeContent().isExpired()) {
            listener?.let {
                if (it.isDebugLogEnabled(3)) it.debug(
                    "$sourceName: Content in Wrapper is Expired", 3
                )
            }
            return true
        }
        return false
    }

    override fun onDetachFromView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews
    ) {
        super.onDetachFromView(view, container, assets)
        // Only views built by onRenderedInView have an AppLovinNativeAdView as child 0; anything else
        // is left as it is.
        val nativeAdView = view.getChildAt(0) as? AppLovinNativeAdView ?: return

        val nativeAd = adInfo?.nativeAd
        // Errors from the wrapper's detach are swallowed so the view is still restored below.
        if (nativeAd is ApplovinNativeAd) try {
            nativeAd.nativeContent().onDetachFromView(nativeAdView, container, assets)
        } catch (e: Throwable) {
        }

        // Removes the wrapper view, takes the container out of its current parent and puts it back
        // directly under view, as it was before rendering.
        view.removeView(nativeAdView)
        (container.parent as? ViewGroup)?.removeView(container)
        view.addView(container)
    }

    override fun onRenderedInView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews,
        listener: MediationAdListener
    ) {
        // Read once, so the same MaxAd is both checked for null and passed to render.
        val adInfo = adInfo
        val nativeAd = adInfo?.nativeAd
        if (nativeAd == null) {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
            return
        }

        // The container moves inside the AppLovinNativeAdView, which is built around it and then added
        // to the view.
        view.removeView(container)
        val nativeAdView = AppLovinNativeAdView(
            MaxNativeAdViewBinder.Builder(container)
                .setTitleTextViewId(assets.headlineView.ensureViewId())
                .setBodyTextViewId(assets.bodyView.ensureViewId())
                .setCallToActionButtonId(assets.callToActionView.ensureViewId())
                .setAdvertiserTextViewId(assets.advertiserView.ensureViewId())
                .setIconImageViewId(assets.iconView.ensureViewId())
                .setMediaContentViewGroupId(assets.mediaView.ensureViewId())
                .setOptionsContentViewGroupId(assets.adChoicesView?.getChildAt(0).ensureViewId())
                .build(),
            view.context
        ).also { view.addView(it) }

        val customAd = if (nativeAd is ApplovinNativeAd) nativeAd.nativeContent()
        else null
        (customAd?.listener as? ListenerProxy)?.attachListener(WeakReference(listener))

        if (customAd != null) customAd.onRenderedInView(nativeAdView, container, assets, listener)

        // If render returns false, an exception is thrown instead of calling onAdFailedToShow.
        if (loader.nativeLoader.render(nativeAdView, adInfo)) return

        throw Exception("Internal AppLovinSdk native ad render exception")
    }
}
