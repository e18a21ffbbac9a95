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
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView

/**
 * The host app's part: builds a manager for its CAS id and shows every callback of the SDK.
 * Extras: "cas_id" (the app's CAS id), "test_mode", and "cas_config_url", the configuration
 * service the SDK asks.
 */
class MainActivity : Activity() {

    lateinit var manager: MediationManager
    private lateinit var logView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.example_main)
        logView = findViewById<TextView>(R.id.example_log)!!
        CAS.settings.debugMode = true

        val builder = CAS.buildManager()
            .withCasId(intent.getStringExtra("cas_id") ?: "com.example.app")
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
                if (config.error == null) {
                    manager.loadInterstitial()
                    manager.loadRewardedAd()
                    findViewById<CASBannerView>(R.id.example_banner)!!.loadAd()
                }
            }
        intent.getStringExtra("cas_config_url")?.let { builder.withMediationExtras("cas_config_url", it) }
        manager = builder.build(this)
        show("Manager built: ${manager.managerID} (SDK ${CAS.getSDKVersion()})")
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) = show("onAdLoaded: $type")

            override fun onAdFailedToLoad(type: AdType, error: String?) =
                show("onAdFailedToLoad: $type $error")
        })

        findViewById<CASBannerView>(R.id.example_banner)!!.let {
            it.manager = manager
            it.adListener = bannerListener
        }
        findViewById<Button>(R.id.example_show_interstitial)!!.setOnClickListener {
            manager.showInterstitial(this, adCallback)
        }
        findViewById<Button>(R.id.example_show_rewarded)!!.setOnClickListener {
            manager.showRewardedAd(this, adCallback)
        }
        findViewById<Button>(R.id.example_return_ads)!!.setOnClickListener {
            manager.enableAppReturnAds(adCallback)
            manager.loadInterstitial()
            show("App-return ads enabled")
        }
        findViewById<Button>(R.id.example_last_page)!!.setOnClickListener {
            manager.setLastPageAdContent(LastPageAdContent(""))
            show("Last page ad content: ${manager.getLastPageAdContent()}")
        }
    }

    private val adCallback = object : AdPaidCallback {
        override fun onShown(ad: AdStatusHandler) = show("onShown: ${ad.adType} from ${ad.network}")

        override fun onAdRevenuePaid(ad: AdStatusHandler) =
            show("onAdRevenuePaid: ${ad.network}, cpm ${ad.cpm}, accuracy ${ad.priceAccuracy}")

        override fun onShowFailed(message: String) = show("onShowFailed: $message")

        override fun onClicked() = show("onClicked")

        override fun onComplete() = show("onComplete: reward")

        override fun onClosed() = show("onClosed")
    }

    private val bannerListener = object : AdViewListener {
        override fun onAdViewLoaded(view: CASBannerView) = show("onAdViewLoaded: ${view.getSize()}")

        override fun onAdViewFailed(view: CASBannerView, error: AdError) = show("onAdViewFailed: $error")

        override fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) =
            show("onAdViewPresented: ${info.network}, cpm ${info.cpm}")

        override fun onAdViewClicked(view: CASBannerView) = show("onAdViewClicked")
    }

    private fun show(line: String) {
        Log.i("Example", line)
        logView.append(line + "\n")
    }
}
