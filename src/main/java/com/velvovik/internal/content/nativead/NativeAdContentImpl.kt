/*
 * Wraps one loaded mediation native ad as the public native ad content. The asset getters read
 * straight through to the wrapped ad. The wrapper registers itself as that ad's listener, so show,
 * impression, click and failure events update the AdImpression record and are then passed, on the
 * main thread, to the app's callback and impression listener. The view the ad is rendered into is
 * held only weakly, and render and destroy swap or unbind it. The ad's listener field also marks
 * whether the content is still live: it points here from construction until destroy clears it, and
 * finalize reads it to warn about content that was dropped without destroy.
 */
package com.velvovik.internal.content.nativead

import android.app.Activity
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import com.velvovik.internal.WeakRefHolder
import com.velvovik.internal.content.AdImpression
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.OnAdImpressionListener
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.nativead.CASNativeView
import com.velvovik.sdk.nativead.NativeAdContent
import com.velvovik.sdk.nativead.NativeAdContentCallback
import com.cleversolutions.ads.AdError
import java.lang.ref.WeakReference

internal class NativeAdContentImpl(
    private val ad: MediationNativeAdContent,
    private val callback: NativeAdContentCallback,
    val impression: AdImpression,
    private val index: Int
) : NativeAdContent(), MediationAdListener {

    var impressionListener: OnAdImpressionListener? = null
    /**
     * Weak reference to the view currently showing the ad, so this content does not keep that view
     * alive; ref is null before the first render and after destroy.
     */
    private val viewHolder = WeakRefHolder<CASNativeView>(null)

    init {
        // Once set here, every callback from the ad arrives on this object until destroy sets the
        // listener back to null.
        ad.listener = this
    }

    override val contextService: ContextService
        get() = SdkSettings.contextService

    override val contentInfo: AdContentInfo
        get() = impression

    override val format: AdFormat
        get() = AdFormat.NATIVE

    override val logTag: String
        get() = AdFormat.NATIVE.label

    /**
     * Backed by the public impressionListener field, so setting either one changes what
     * notifyImpression calls.
     */
    override var onImpressionListener: OnAdImpressionListener?
        get() = impressionListener
        set(value) {
            impressionListener = value
        }

    /** Renders the ad into the view, taking it out of the view it was in before. */
    fun render(view: CASNativeView) {
        val old = viewHolder.ref?.get()
        // A different previous view is unbound first so the same ad is not left bound to two
        // views; rendering again into the same view skips the unbind and binds again.
        if (old != null && old !== view) old.renderer.unbind(old, ad)
        viewHolder.ref = WeakReference(view)
        view.renderer.bind(view, ad, 1, false)
    }

    override fun destroy() {
        // Unless the impression has flag 2, the ad is reported to the impression store as invalid
        // before it is torn down.
        if (!impression.hasFlag(2)) {
            SdkSettings.impressionStore.onInvalidAd(ad)
        }
        // Unbind the ad from the view it was rendered in
        val view = viewHolder.ref?.get()
        if (view != null) {
            viewHolder.ref = null
            view.renderer.unbind(view, ad)
        }
        // The listener is cleared only after ad.destroy(), so callbacks fired during destroy still
        // arrive here; clearing it is what tells finalize that destroy ran.
        ad.destroy()
        ad.listener = null
    }

    protected fun finalize() {
        // The ad is still bound to this content, so destroy() was never called
        if (ad.listener === this) {
            // The level check comes first, so the message string is built only when error-level
            // debug logging is on.
            if (SdkSettings.isDebugLogEnabled(Log.ERROR)) {
                SdkSettings.debug(
                    ad.sourceName + ": Native ad was released from memory without being destroyed. Please call destroy() for each loaded ad.",
                    Log.ERROR
                )
            }
        }
    }

    override val adLabel: String?
        get() = ad.adLabel

    override val advertiser: String?
        get() = ad.advertiser

    override val body: String?
        get() = ad.body

    override val callToAction: String?
        get() = ad.callToAction

    override val hasImageContent: Boolean
        get() = ad.hasImageContent

    override val hasVideoContent: Boolean
        get() = ad.hasVideoContent

    override val headline: String?
        get() = ad.headline

    override val icon: Drawable?
        get() = ad.icon

    override val iconUri: Uri?
        get() = ad.iconUri

    override val mediaContentAspectRatio: Float
        get() = ad.mediaContentAspectRatio

    override val mediaImage: Drawable?
        get() = ad.mediaImage

    override val mediaImageUri: Uri?
        get() = ad.mediaImageUri

    override val price: String?
        get() = ad.price

    override val reviewCount: String?
        get() = ad.reviewCount

    override val starRating: Double?
        get() = ad.starRating

    override val store: String?
        get() = ad.store

    override val isExpired: Boolean
        get() = ad.isExpired

    override fun onAdShowed(ad: MediationAd) {
        // Show events only update the impression record; no app callback is posted for them.
        impression.onAdShown(ad, this)
    }

    override fun onAdImpression(ad: MediationAd) {
        // The main thread is posted to only when applyBidResult reports true and a listener is
        // set, so a repeated or rejected impression is not delivered.
        if (impression.applyBidResult(ad, this) && impressionListener != null)
            CASHandler.main { notifyImpression(this) }
    }

    override fun onAdClicked(ad: MediationAd) {
        // The click is recorded on the impression before the callback is queued, so the app's
        // callback runs after the record is updated.
        impression.onAdClicked(ad, this)
        CASHandler.main { notifyClicked(this) }
    }

    /**
     * Dismiss and reward events are accepted and ignored here.
     */
    override fun onAdDismissed(ad: MediationAd) {
    }

    override fun onUserEarnedReward(ad: MediationAd) {
    }

    override fun onAdFailedToShow(ad: MediationAd, error: AdError) {
        val message = "Show Failed: $error"
        if (isDebugLogEnabled(Log.WARN)) {
            debug(ad.sourceName + ": " + message, Log.WARN)
        }
        // The app's callback is posted to the main thread, while the invalidation below runs right
        // away on the calling thread.
        CASHandler.main { notifyFailedToShow(this, error) }

        if (!impression.hasFlag(2)) {
            SdkSettings.impressionStore.onInvalidAd(ad)
        }
    }

    override fun onAdExpired(ad: MediationAd) {
        // Expiry reaches the app as a show failure with AdError.EXPIRED, and it invalidates the ad
        // through the same path.
        onAdFailedToShow(ad, AdError.EXPIRED)
    }

    override fun requireUIContext(ad: MediationAd): Activity? {
        // Returns the current activity, or returns null after reporting a show failure with
        // AdError(13) through onAdFailedToShow.
        return SdkSettings.contextService.getActivityOrNull().also {
            if (it == null) onAdFailedToShow(ad, AdError(13))
        }
    }

    companion object {
        /**
         * Each notifier catches any Throwable from app code and logs it at error level, so a
         * throwing listener does not escape the posted main-thread task. notifyImpression reads
         * the listener when the task runs, so a listener removed after posting is skipped.
         */
        private fun notifyImpression(content: NativeAdContentImpl) {
            try {
                content.impressionListener?.onAdImpression(content.impression)
            } catch (t: Throwable) {
                content.debug("On Ad Impression ${Log.getStackTraceString(t)}", Log.ERROR)
            }
        }

        private fun notifyClicked(content: NativeAdContentImpl) {
            try {
                content.callback.onNativeAdClicked(content, content.impression)
            } catch (t: Throwable) {
                content.debug("On Ad Clicked ${Log.getStackTraceString(t)}", Log.ERROR)
            }
        }

        private fun notifyFailedToShow(content: NativeAdContentImpl, error: AdError) {
            try {
                content.callback.onNativeAdFailedToShow(content, error)
            } catch (t: Throwable) {
                content.debug("On Ad Failed To Show ${Log.getStackTraceString(t)}", Log.ERROR)
            }
        }
    }
}
