/*
 * Drives an ad network's adapter end to end through the mediation manager under Robolectric. It
 * runs against a local ad server and a local config server that serves files from a temporary
 * folder. Each test registers a placement on the ad server and builds a manager for a CAS id of
 * its own with build(). It then loads and shows through that manager and records each callback as
 * a string in events. The SDK works on other threads and posts to the main looper, so await()
 * alternates main-looper idling with real sleeps until a condition holds. The final assertions
 * compare the whole ordered event list, so an extra or reordered callback fails a test.
 */
package com.velvovik.adapters

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.velvovik.internal.mediation.MediationNetwork
import com.velvovik.internal.mediation.SourceConfig
import dortanex.tech.core.BannerView
import dortanex.tech.dsp.R
import dortanex.tech.dsp.presentation.activities.InterstitialAdActivity
import dortanex.tech.dsp.presentation.activities.RewardedAdActivity
import dortanex.tech.dsp.presentation.views.DortanexBannerView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.config.ConfigServer
import stubs.madex.MadexAdServer
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Madex through the mediation: a manager built for a configuration listing Madex. */
@RunWith(RobolectricTestRunner::class)
class MadexAdapterTest {
    /**
     * The rule creates a fresh folder before each test and deletes it afterwards; build() writes
     * each CAS id's configuration into it.
     */
    @get:Rule
    val configs = TemporaryFolder()
    private val adServer = MadexAdServer()
    /**
     * Lazy because the rule's folder exists only once the rule has run, which is after the
     * instance is constructed; the server maps the configuration's madex_url to this test's ad
     * server.
     */
    private val configServer by lazy { ConfigServer(configs.root, mapOf("madex_url" to adServer.url())) }
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Copy-on-write because callbacks may append from SDK threads while the test thread reads the
     * list.
     */
    private val events = CopyOnWriteArrayList<String>()

    @After
    fun tearDown() {
        // Targeting options are global to CAS and outlive a test, so the age set by the COPPA test
        // is put back to 0 here.
        CAS.targetingOptions.age = 0
        configServer.close()
        adServer.close()
    }

    private fun await(condition: () -> Boolean) {
        // The 10 s limit is wall-clock time; on timeout the message lists the events so far, which
        // shows where the flow stopped.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out, events $events")
            // Advances the paused main looper by 10 ms so posted callbacks run, then sleeps so
            // background threads can make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /**
     * Builds a manager with a new MadexAdapter for a CAS id of its own (a manager and its adapters
     * initialise once per id) whose configuration is the example's com.example.madex with the
     * publisher id given, and waits for the adapter's init.
     */
    private fun build(casId: String, appId: String? = null): Pair<MediationManager, SourceConfig> {
        var config = File("stubs/config/com.example.madex.json").readText()
        // Replaces only the appid value and keeps the rest of the example configuration, e.g.
        // appId "x" gives "appid": "x".
        if (appId != null) config = config.replace(Regex("\"appid\": \"[^\"]*\""), "\"appid\": \"$appId\"")
        File(configs.root, "$casId.json").writeText(config)
        val network = MediationNetwork.items[21]!!
        // Clearing the adapter means the wait below sees only the adapter this build creates, not
        // one left by an earlier test.
        network.adapter = null
        val manager = CAS.buildManager()
            .withCasId(casId)
            .withAdTypes(AdType.Banner, AdType.Interstitial, AdType.Rewarded)
            .withMediationExtras("cas_config_url", configServer.url)
            .build(activity)
        // Waits until the adapter exists and its init has ended in state 2 or 3; the failing-init
        // tests expect 3 with an error set.
        await { network.adapter?.config?.initState.let { it == 2 || it == 3 } }
        return manager to network.adapter!!.config
    }

    /**
     * One object serves as both load listener and show callback, so loads and shows land in the
     * same ordered list.
     */
    private val callback = object : AdPaidCallback, AdLoadCallback {
        override fun onAdLoaded(type: AdType) { events += "loaded $type" }
        override fun onAdFailedToLoad(type: AdType, error: String?) { events += "loadFailed $type $error" }
        override fun onShown(ad: AdStatusHandler) { events += "shown ${ad.network}" }
        override fun onAdRevenuePaid(ad: AdStatusHandler) { events += "paid ${ad.cpm}" }
        override fun onShowFailed(message: String) { events += "showFailed $message" }
        override fun onComplete() { events += "complete" }
        override fun onClosed() { events += "closed" }
    }

    @Test
    fun interstitialLoadsAndShows() {
        adServer.addPlacement("madex-inter", "banner", 5000, 0, JSONObject().put("skipButton", true).put("skipDelay", 0))
        val (manager, _) = build("madex.inter")
        manager.onAdLoadEvent.add(callback)
        manager.loadInterstitial()
        // The first event is the load result; the show comes only after it.
        await { events.isNotEmpty() }
        manager.showInterstitial(activity, callback)
        await { shadowOf(activity).peekNextStartedActivity() != null }
        // Robolectric only records the started intent, so the test builds the ad screen from it
        // itself.
        val screen = Robolectric.buildActivity(InterstitialAdActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // Waiting for more than two events ensures shown and paid have both arrived before the
        // button is clicked.
        await { events.size > 2 }
        screen.findViewById<View>(R.id.action_button)!!.performClick()
        await { "closed" in events }
        assertEquals(listOf("loaded Interstitial", "shown Madex", "paid 3.0", "closed"), events)
    }

    @Test
    fun rewardedShowsToItsEndAndRewards() {
        adServer.addPlacement("madex-reward", "video", 1000, 0, null)
        val (manager, _) = build("madex.reward")
        manager.onAdLoadEvent.add(callback)
        manager.loadRewardedAd()
        await { events.isNotEmpty() }
        manager.showRewardedAd(activity, callback)
        await { shadowOf(activity).peekNextStartedActivity() != null }
        val screen = Robolectric.buildActivity(RewardedAdActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // Robolectric's WebView loads nothing, so the client's page-finished callback is called
        // directly to let the ad start.
        screen.webView.let { shadowOf(it).webViewClient.onPageFinished(it, "about:blank") }
        // Moves the main clock on by 1.1 s so the ad has run to its end before the button closes
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        screen.findViewById<View>(R.id.action_button)!!.performClick()
        await { "closed" in events }
        assertEquals(listOf("loaded Rewarded", "shown Madex", "paid 4.0", "complete", "closed"), events)

        // The next rewarded ad, closed early, gives no reward.
        events.clear()
        manager.loadRewardedAd()
        await { events.isNotEmpty() }
        manager.showRewardedAd(activity, callback)
        await { shadowOf(activity).peekNextStartedActivity() != null }
        val early = Robolectric.buildActivity(RewardedAdActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // Back during the ad asks for confirmation; the dialog's negative button ends the ad
        // early, so no "complete" is recorded.
        early.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        await { "closed" in events }
        assertEquals(listOf("loaded Rewarded", "shown Madex", "paid 4.0", "closed"), events)
    }

    @Test
    fun bannerLoadsAndPresents() {
        adServer.addPlacement("madex-banner", "banner", 0, 0, null)
        val banner = CASBannerView(activity, build("madex.banner").first)
        banner.setSize(AdSize.BANNER)
        banner.adListener = object : AdViewListener {
            override fun onAdViewLoaded(view: CASBannerView) { events += "loaded" }
            override fun onAdViewFailed(view: CASBannerView, error: AdError) { events += "failed $error" }
            override fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) { events += "presented ${info.network} ${info.cpm}" }
            override fun onAdViewClicked(view: CASBannerView) { events += "clicked" }
        }
        activity.setContentView(banner)
        // Robolectric's window manager never tells the window it is visible: do as it would.
        val window = activity.window.decorView.parent
        // The decor view's parent is the window's root, and its visibility method is reached by
        // reflection; this lets the banner go on to present.
        window.javaClass.getMethod("dispatchAppVisibility", Boolean::class.java).invoke(window, true)
        // More than one event means both loaded and presented have arrived.
        await { events.size > 1 }
        assertEquals(listOf("loaded", "presented Madex 1.0"), events)
        // The Madex SDK's banner view, with its ad page.
        assertTrue((banner.getChildAt(0) as BannerView).getChildAt(0) is DortanexBannerView)
    }

    @Test
    fun publisherIdOfWrongLengthFailsInit() {
        // The given appid replaces the one in the example configuration, so init fails on the
        // adapter's own check of it.
        val (_, init) = build("madex.badid", "madex-publisher-1")
        assertEquals(3, init.initState)
        assertEquals("Publisher ID has invalid size (10)", init.error.toString())
    }

    @Test
    fun childAudienceUnderCoppaRefusesInit() {
        // Set before build so the adapter can read it during init; tearDown resets it.
        CAS.targetingOptions.age = 10
        val (_, init) = build("madex.coppa")
        assertEquals(3, init.initState)
        assertEquals("Madex Ads does not provide monetization under the COPPA or CCPA restrictions. (2)", init.error.toString())
    }
}
