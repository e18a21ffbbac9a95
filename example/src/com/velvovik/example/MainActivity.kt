package com.velvovik.example

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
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

    lateinit var manager: MediationManager
    private lateinit var logView: TextView
    private val nativeAds = ArrayList<NativeAdContent>()
    private var nativeLoader: CASNativeLoader? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.example_main)
        logView = findViewById<TextView>(R.id.example_log)!!
        CAS.settings.debugMode = true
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
                show(
                    "onCASInitialized: error=${config.error}, errorCode=${config.errorCode}, " +
                            "countryCode=${config.countryCode}, consentRequired=${config.isConsentRequired}, " +
                            "manager=${config.manager.managerID}"
                )
                showScreenAds()
                loadNativeAds(casId)
            }
        intent.getStringExtra("cas_config_url")?.let { builder.withMediationExtras("cas_config_url", it) }
        manager = builder.build(this)
        show("Manager built: ${manager.managerID} (SDK ${CAS.getSDKVersion()})")
        findViewById<android.view.View>(R.id.example_test_suite)!!.setOnClickListener { TestSuit.open(this, manager) }
    }

    /** Loads an interstitial and a rewarded ad and shows them one after the other. */
    private fun showScreenAds() {
        val queue = ArrayDeque(listOf(AdType.Interstitial, AdType.Rewarded))
        var showing = false
        fun showNext() {
            val type = queue.firstOrNull()?.takeIf { !showing } ?: return
            if (!(if (type == AdType.Interstitial) manager.isInterstitialReady() else manager.isRewardedAdReady())) return
            queue.removeFirst()
            showing = true
            val callback = object : AdCallback {
                override fun onShown(ad: AdStatusHandler) = show("$type onShown: ${ad.network}")
                override fun onShowFailed(message: String) = show("$type onShowFailed: $message").also { showing = false; showNext() }
                override fun onClicked() = show("$type onClicked")
                override fun onComplete() = show("$type onComplete")
                override fun onClosed() = show("$type onClosed").also { showing = false; showNext() }
            }
            if (type == AdType.Interstitial) manager.showInterstitial(this, callback)
            else manager.showRewardedAd(this, callback)
        }
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) = show("onAdLoaded: $type").also { showNext() }
            override fun onAdFailedToLoad(type: AdType, error: String?) = show("onAdFailedToLoad: $type $error")
        })
        manager.loadInterstitial()
        manager.loadRewardedAd()
    }

    /** Loads two native ads and renders the first into the native view of the layout. */
    private fun loadNativeAds(casId: String) {
        val view = findViewById<CASNativeView>(R.id.example_native)!!
        // The loader is kept while it loads: the SDK holds it only weakly.
        nativeLoader = CASNativeLoader(this, casId, object : NativeAdContentCallback {
            override fun onNativeAdLoaded(ad: NativeAdContent, info: AdContentInfo) {
                show("Native onNativeAdLoaded: ${info.sourceName} '${ad.headline}'")
                nativeAds += ad
                if (nativeAds.size > 1) return
                ad.onImpressionListener = object : OnAdImpressionListener {
                    override fun onAdImpression(ad: AdContentInfo) = show("Native onAdImpression: ${ad.sourceName}")
                }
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
        nativeAds.forEach { it.destroy() }
        if (nativeAds.isNotEmpty()) show("Native ads destroyed: ${nativeAds.size}")
        super.onDestroy()
    }

    private fun show(line: String) {
        Log.i("Example", line)
        logView.append(line + "\n")
    }
}
