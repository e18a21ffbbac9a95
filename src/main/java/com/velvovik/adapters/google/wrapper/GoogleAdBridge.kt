/*
 * Adapts one mediation ad to Google's mediation interfaces for banner, interstitial, rewarded and
 * app-open formats. Google calls showAd or getView, and the wrapped ad reports back through the
 * MediationAdListener methods, which post to the stored Google callback on the main thread through
 * CASHandler.main. The callback, view and weak listener are supplied through setters, so they must
 * be set before the events that use them arrive. Show failures go first to the weak listener,
 * then, for full-screen formats only, to the Google callback as a Google AdError.
 */
package com.velvovik.adapters.google.wrapper

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAd
import com.google.android.gms.ads.mediation.MediationAppOpenAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import java.lang.ref.WeakReference

internal class GoogleAdBridge(
    private val format: AdFormat,
    private val ad: MediationAd
) : MediationAdListener, MediationBannerAd,
    MediationInterstitialAd,
    MediationRewardedAd,
    MediationAppOpenAd {

    private var callback: MediationAdCallback? = null
    private var view: View? = null
    private var activity: Activity? = null
    /**
     * Held weakly, so the bridge does not keep the listener alive; once it is collected, show
     * failures and expiry are dropped without notice.
     */
    private var listenerRef: WeakReference<MediationAdListener>? = null

    override fun getContextService(): ContextService {
        return MediationAdFactory.getContextService()
    }

    override fun getFormat(): AdFormat {
        return format
    }

    override fun getLogTag(): String {
        return format.label + " > Bridge"
    }

    fun getAd() = ad

    override fun getView(): View {
        // Throws a NullPointerException if setView was never called with a non-null view.
        return view!!
    }

    fun setCallback(callback: MediationAdCallback?) {
        this.callback = callback
    }

    fun destroyAd() {
        ad.destroy()
    }

    fun setView(view: View?) {
        this.view = view
    }

    fun setListenerRef(listenerRef: WeakReference<MediationAdListener>?) {
        this.listenerRef = listenerRef
    }

    override fun showAd(context: Context) {
        val ad = ad
        // Only screen ads can be shown here; any other ad fails at once with NOT_READY, and this
        // bridge is never set as its listener.
        if (ad !is MediationScreenAd) {
            val error = com.cleversolutions.ads.AdError.NOT_READY
            onAdFailedToShow(this.ad, error)
            return
        }
        // Non-Activity contexts give null here, which makes requireUIContext fall back to the
        // context service.
        activity = context as? Activity
        try {
            // The listener is attached before showScreen so that events raised during the show
            // call reach this bridge.
            ad.setListener(this)
            ad.showScreen(this)
        } catch (t: Throwable) {
            if (isDebugLogEnabled(Log.ERROR)) {
                debug(ad.sourceName + ": Show screen failed" + " " + Log.getStackTraceString(t), Log.ERROR)
            }
            // Any throwable from the show becomes error code 0, carrying the throwable's message.
            val error = com.cleversolutions.ads.AdError(0, t.message)
            onAdFailedToShow(this.ad, error)
        }
    }

    override fun requireUIContext(ad: MediationAd): Activity? {
        // Prefers the Activity passed to showAd, then the context service's current activity; if
        // both are null it reports error code 13 and returns null.
        val activity = activity ?: contextService.activityOrNull

        if (activity == null) {
            val error = com.cleversolutions.ads.AdError(13)
            onAdFailedToShow(ad, error)
        }
        return activity
    }

    override fun onAdShowed(ad: MediationAd) {
        // The callback is captured now, whereas impression, click and dismiss read bridge.callback
        // only when the posted block runs.
        val callback = callback
        if (callback != null) {
            CASHandler.main {
                notifyOpened(this, callback)
            }
        }
    }

    override fun onAdImpression(ad: MediationAd) {
        CASHandler.main {
            notifyImpression(this)
        }
    }

    override fun onAdClicked(ad: MediationAd) {
        CASHandler.main {
            notifyClick(this)
        }
    }

    override fun onAdDismissed(ad: MediationAd) {
        CASHandler.main {
            dispatchAdClosed(this)
        }
    }

    override fun onAdFailedToShow(ad: MediationAd, error: com.cleversolutions.ads.AdError) {
        // Converts to a Google AdError with the domain "com.velvovik", keeping the same
        // code and message.
        val gError = AdError(error.code, error.message, "com.velvovik")
        // The weak listener is told synchronously on the calling thread, before any posted Google
        // notification.
        listenerRef?.get()?.onAdFailedToShow(ad, error)

        // Banner failures reach only the weak listener, never the Google callback.
        if (format == AdFormat.APP_OPEN || format == AdFormat.INTERSTITIAL ||
            format == AdFormat.REWARDED
        ) {
            val callback = callback
            if (callback != null) {
                CASHandler.main {
                    notifyFailedToShow(callback, gError)
                }
            }
        }
    }

    override fun onAdExpired(ad: MediationAd) {
        listenerRef?.get()?.onAdExpired(ad)
    }

    override fun onUserEarnedReward(ad: MediationAd) {
        // Rewards are forwarded only for the rewarded format with a rewarded callback; everything
        // else is ignored.
        if (format !== AdFormat.REWARDED) return
        val callback = callback
        if (callback is MediationRewardedAdCallback) {
            CASHandler.main {
                notifyRewarded(callback)
            }
        }
    }

    companion object {
        private fun dispatchAdClosed(bridge: GoogleAdBridge) {
            bridge.callback?.onAdClosed()
        }

        private fun notifyImpression(bridge: GoogleAdBridge) {
            bridge.callback?.reportAdImpression()
        }

        private fun notifyClick(bridge: GoogleAdBridge) {
            bridge.callback?.reportAdClicked()
        }

        private fun notifyOpened(bridge: GoogleAdBridge, callback: MediationAdCallback) {
            // For rewarded ads, onVideoStart fires before onAdOpened.
            if (bridge.getFormat() === AdFormat.REWARDED && callback is MediationRewardedAdCallback) {
                callback.onVideoStart()
            }
            callback.onAdOpened()
        }

        private fun notifyRewarded(callback: MediationAdCallback) {
            // Unchecked cast: the caller must already have checked the type, as onUserEarnedReward
            // does. The video is marked complete before the reward is granted.
            callback as MediationRewardedAdCallback
            callback.onVideoComplete()
            callback.onUserEarnedReward()
        }

        private fun notifyFailedToShow(callback: MediationAdCallback, gError: AdError) {
            // Callbacks of any other type receive no failure.
            when (callback) {
                is MediationAppOpenAdCallback -> callback.onAdFailedToShow(gError)
                is MediationInterstitialAdCallback -> callback.onAdFailedToShow(gError)
                is MediationRewardedAdCallback -> callback.onAdFailedToShow(gError)
            }
        }
    }
}
