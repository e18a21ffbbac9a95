/*
 * Builds a mediation manager from the intent's extras. Once the completion listener fires, it
 * loads an interstitial and a rewarded ad and shows them one at a time, loads two native ads and
 * renders the first, and starts the layout's banner. Every SDK callback goes through show, which
 * writes to logcat and appends a line to the on-screen log. Screen ads are kept in order by a
 * queue and a showing flag. A load event or the end of a show calls showNext, which shows the head
 * of the queue only when nothing is showing and that type is ready.
 */
package com.velvovik.example

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.velvovik.testsuit.TestSuit
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.OnAdImpressionListener
import com.velvovik.sdk.nativead.CASNativeLoader
import com.velvovik.sdk.nativead.CASNativeView
import com.velvovik.sdk.nativead.NativeAdContent
import com.velvovik.sdk.nativead.NativeAdContentCallback

/**
 * The host app's part: builds a manager for its CAS id and shows every callback of the SDK.
 * Extras: "cas_id" (the app's CAS id), "test_mode", and "cas_config_url", the configuration
 * service the SDK asks.
 */
class MainActivity : Activity() {

    /**
     * Set from build()'s result and also inside the completion listener. The listener's later
     * calls read it, so they work even when it runs before build() returns.
     */
    lateinit var manager: MediationManager
    private lateinit var logView: TextView
    /**
     * Every loaded native ad is kept so onDestroy can destroy each one, including the second,
     * which is never rendered.
     */
    private val nativeAds = ArrayList<NativeAdContent>()
    private var nativeLoader: CASNativeLoader? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.example_main)
        logView = findViewById<TextView>(R.id.example_log)!!
        CAS.settings.debugMode = true
        // The fallback applies only when the extra is absent; an empty string is passed on as it
        // is.
        val casId = intent.getStringExtra("cas_id") ?: "com.example.app"

        val builder = CAS.buildManager()
            .withCasId(casId)
            .withAdTypes(AdType.Banner, AdType.Interstitial, AdType.Rewarded)
            .withTestAdMode(intent.getBooleanExtra("test_mode", false))
            .withConsentFlow(
                ConsentFlow().withUIContext(this)
                    .withDismissListener { show("onConsentFlowDismissed: status=$it") }
            )
            .withCompletionListener { config ->
                // An empty CAS id calls this before build() returns: the manager is the one handed in.
                manager = config.manager
                show(
                    "onCASInitialized: error=${config.error}, errorCode=${config.errorCode}, " +
                            "countryCode=${config.countryCode}, consentRequired=${config.isConsentRequired}, " +
                            "manager=${config.manager.managerID}"
                )
                // These start inside the completion listener whatever config.error holds. The
                // banner is given this manager and its listener before loadAd is called.
                showScreenAds()
                loadNativeAds(casId)
                findViewById<CASBannerView>(R.id.example_banner)!!.let {
                    it.manager = manager
                    it.adListener = bannerListener
                    it.loadAd()
                }
            }
        // The config URL is added as a mediation extra only when the intent carries it, and before
        // build(), so the built manager gets it.
        intent.getStringExtra("cas_config_url")?.let { builder.withMediationExtras("cas_config_url", it) }
        manager = builder.build(this)
        show("Manager built: ${manager.managerID} (SDK ${CAS.getSDKVersion()})")
        findViewById<android.view.View>(R.id.example_test_suite)!!.setOnClickListener { TestSuit.open(this, manager) }
        findViewById<Button>(R.id.example_show_interstitial)!!.setOnClickListener {
            // A fresh ScreenCallback is made per show. Its onClosed or onShowFailed runs done()
            // like a queued show, so it also lets showNext try the head of the queue.
            manager.showInterstitial(this, ScreenCallback(AdType.Interstitial))
        }
        findViewById<Button>(R.id.example_return_ads)!!.setOnClickListener {
            // Return shows report through an Interstitial ScreenCallback, so each one's end also
            // runs done(); loadInterstitial then requests an interstitial at once.
            manager.enableAppReturnAds(ScreenCallback(AdType.Interstitial))
            manager.loadInterstitial()
            show("App-return ads enabled")
        }
        findViewById<Button>(R.id.example_last_page)!!.setOnClickListener {
            // An empty URL is handed in, and the log line prints whatever content the manager then
            // returns.
            manager.setLastPageAdContent(LastPageAdContent(""))
            show("Last page ad content: ${manager.getLastPageAdContent()}")
        }
    }

    /**
     * Interstitial first, then rewarded. A type leaves the queue only when its show starts.
     */
    private val queue = ArrayDeque(listOf(AdType.Interstitial, AdType.Rewarded))
    /**
     * True from the start of a queued show until its callback reports closed or failed; while it
     * is true, showNext does nothing.
     */
    private var showing = false

    /** Loads an interstitial and a rewarded ad and shows them one after the other. */
    private fun showScreenAds() {
        // The callback is registered before either load starts, and every onAdLoaded of any type
        // calls showNext.
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) = show("onAdLoaded: $type").also { showNext() }
            override fun onAdFailedToLoad(type: AdType, error: String?) = show("onAdFailedToLoad: $type $error")
        })
        manager.loadInterstitial()
        manager.loadRewardedAd()
    }

    private fun showNext() {
        // Returns when the queue is empty or a show is running.
        val type = queue.firstOrNull()?.takeIf { !showing } ?: return
        // If the rewarded ad loads first, showNext finds Interstitial at the head, not ready, and
        // returns. The rewarded ad waits until the interstitial is shown and done() calls showNext
        // again.
        if (!(if (type == AdType.Interstitial) manager.isInterstitialReady() else manager.isRewardedAdReady())) return
        // A head that is not ready stays in the queue and is tried again on the next load event or
        // show end.
        queue.removeFirst()
        showing = true
        if (type == AdType.Interstitial) manager.showInterstitial(this, ScreenCallback(type))
        else manager.showRewardedAd(this, ScreenCallback(type))
    }

    /** Prints every callback of one show; its end lets the next queued ad show. */
    private inner class ScreenCallback(private val type: AdType) : AdPaidCallback {
        override fun onShown(ad: AdStatusHandler) = show("$type onShown: ${ad.network}")

        override fun onAdRevenuePaid(ad: AdStatusHandler) =
            show("$type onAdRevenuePaid: ${ad.network}, cpm ${ad.cpm}, accuracy ${ad.priceAccuracy}")

        /**
         * A failed show also ends it, so the queue moves on instead of waiting for onClosed.
         */
        override fun onShowFailed(message: String) = show("$type onShowFailed: $message").also { done() }

        override fun onClicked() = show("$type onClicked")

        override fun onComplete() = show("$type onComplete")

        override fun onClosed() = show("$type onClosed").also { done() }

        /**
         * After both types have been shown the queue is empty, and showNext returns at once.
         */
        private fun done() {
            showing = false
            showNext()
        }
    }

    /** Loads two native ads and renders the first into the native view of the layout. */
    private fun loadNativeAds(casId: String) {
        val view = findViewById<CASNativeView>(R.id.example_native)!!
        // The loader is kept while it loads: the SDK holds it only weakly.
        nativeLoader = CASNativeLoader(this, casId, object : NativeAdContentCallback {
            override fun onNativeAdLoaded(ad: NativeAdContent, info: AdContentInfo) {
                show("Native onNativeAdLoaded: ${info.sourceName} '${ad.headline}'")
                nativeAds += ad
                // Only the first loaded ad gets an impression listener and is rendered; later ones
                // are only kept for onDestroy.
                if (nativeAds.size > 1) return
                ad.onImpressionListener = object : OnAdImpressionListener {
                    override fun onAdImpression(ad: AdContentInfo) = show("Native onAdImpression: ${ad.sourceName}")
                }
                // The template size is set before setNativeAd, and the log line reads back the
                // views the ad filled.
                view.adTemplateSize = AdSize.MEDIUM_RECTANGLE
                view.setNativeAd(ad)
                show("Native rendered: headline='${view.headlineView?.text}', body='${view.bodyView?.text}', " +
                        "cta='${view.callToActionView?.text}', icon=${view.iconView?.drawable}, " +
                        "media=${view.mediaView?.getChildAt(0)?.javaClass?.simpleName}")
            }

            override fun onNativeAdFailedToLoad(error: AdError) = show("Native onNativeAdFailedToLoad: $error")
            override fun onNativeAdClicked(ad: NativeAdContent, info: AdContentInfo) = show("Native onNativeAdClicked")
            override fun onNativeAdFailedToShow(ad: NativeAdContent, error: AdError) = show("Native onNativeAdFailedToShow: $error")
        }).apply { loadAds(2) }
    }

    override fun onDestroy() {
        // Every kept ad, rendered or not, is destroyed before super.onDestroy; the line is logged
        // only when at least one was loaded.
        nativeAds.forEach { it.destroy() }
        if (nativeAds.isNotEmpty()) show("Native ads destroyed: ${nativeAds.size}")
        super.onDestroy()
    }

    /**
     * A property initializer, so it is built at construction and already set when the completion
     * listener hands it to the banner.
     */
    private val bannerListener = object : AdViewListener {
        override fun onAdViewLoaded(view: CASBannerView) = show("Banner onAdViewLoaded: ${view.getSize()}")

        override fun onAdViewFailed(view: CASBannerView, error: AdError) = show("Banner onAdViewFailed: $error")

        override fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) =
            show("Banner onAdViewPresented: ${info.network}, cpm ${info.cpm}")

        override fun onAdViewClicked(view: CASBannerView) = show("Banner onAdViewClicked")
    }

    /**
     * logView is assigned first in onCreate, before anything can call this.
     */
    private fun show(line: String) {
        Log.i("Example", line)
        logView.append(line + "\n")
    }
}
