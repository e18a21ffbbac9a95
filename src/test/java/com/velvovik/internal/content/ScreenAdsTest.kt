/*
 * Drives interstitial and rewarded ads end to end under Robolectric. Each test writes a
 * configuration JSON for its own CAS id into a temporary directory that ConfigServer serves,
 * builds a MediationManager that reads it, waits for initialization, and then loads and shows
 * through the manager. BidServer answers every bid with fixed markup, and the network then starts
 * its web view screen from the host. clickAndClose builds that screen, clicks the ad and the close
 * button, and tears it down. The callbacks append short strings to events, whose exact order is
 * asserted. A loopback HTTP server gunzips event posts into posted, and until runs the main looper
 * while real time passes so that background threads can finish their work.
 */
package com.velvovik.internal.content

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.sun.net.httpserver.HttpServer
import com.velvovik.internal.services.SdkSettings
import com.ysocorp.ysonetwork.webview.YNWebViewActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.bidding.BidServer
import stubs.config.ConfigServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream

/** Interstitial and rewarded ads through the manager, served by YsoNetwork from a bid. */
@RunWith(RobolectricTestRunner::class)
class ScreenAdsTest {
    /**
     * Every bid returns this markup, and the tests expect it to open a screen that holds a
     * clickable ad view and a close Button.
     */
    private val bids = BidServer().apply { setMarkup("<yso-ad/>") }
    private val dir: File = Files.createTempDirectory("config").toFile()
    private val configs = ConfigServer(dir)
    private val events = ArrayList<String>()
    /**
     * The HTTP server's handler threads add to this list while the test thread reads it, so a
     * copy-on-write list is used.
     */
    private val posted = CopyOnWriteArrayList<JSONObject>()
    /**
     * Binding to port 0 on loopback lets the OS pick a free port, and manager() reads that port
     * back into events_url. Each request body is gunzipped and parsed as a single JSON object. The
     * reply is 204 with length -1, which means no response body.
     */
    private val eventSink = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            posted += JSONObject(GZIPInputStream(exchange.requestBody).reader().readText())
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        start()
    }
    /**
     * manager() sets this, and every test calls it, so close() always has a host to tear down.
     */
    private lateinit var host: ActivityController<Activity>

    /**
     * All show calls share this callback. Each event appends a fixed word, and an impression also
     * appends the network and the cpm, for example "impression YsoNetwork 1.0".
     */
    private val callback = object : AdPaidCallback {
        override fun onShown(ad: AdStatusHandler) {
            events += "shown"
        }

        override fun onAdRevenuePaid(ad: AdStatusHandler) {
            events += "impression ${ad.network} ${ad.cpm}"
        }

        override fun onShowFailed(message: String) {
            events += "failed $message"
        }

        override fun onClicked() {
            events += "clicked"
        }

        override fun onComplete() {
            events += "reward"
        }

        override fun onClosed() {
            events += "closed"
        }
    }

    @After
    fun close() {
        host.pause().stop().destroy()
        bids.close()
        configs.close()
        // stop(0) closes the sink without waiting for exchanges that are still in flight.
        eventSink.stop(0)
    }

    /**
     * Polls done for up to 10 seconds of wall-clock time. Each round runs the main-looper tasks
     * that fall due within 10 ms of Robolectric's clock, then sleeps 10 ms of real time so other
     * threads can run. On timeout the message includes the events recorded so far.
     */
    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("$what did not happen: $events")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** A manager of a CAS id whose only network is YsoNetwork, bidding through the stand-in. */
    private fun manager(casId: String, rewardedBid: Boolean = true): MediationManager {
        val settings = JSONObject().put("inter_rtb", "yso-inter")
        // When rewardedBid is false the unit has no reward_rtb key, so rewarded gets no bid of its
        // own, and the fallback test relies on that.
        if (rewardedBid) settings.put("reward_rtb", "yso-reward")
        // Unit id 25 matches the adapter entry with id 25, whose endpoint is the bid server. The
        // prices list one value per format.
        val config = JSONObject()
            .put("units", JSONArray().put(JSONObject()
                .put("id", 25).put("net", "YsoNetwork").put("label", "Bid")
                .put("settings", settings.toString())))
            .put("prices", JSONObject()
                .put("Interstitial", JSONArray().put(3.0))
                .put("Rewarded", JSONArray().put(4.0)))
            .put("adapters", JSONArray().put(JSONObject().put("id", 25).put("endpoint", bids.url())))
            .put("settings", JSONObject().put("events_url", "http://127.0.0.1:${eventSink.address.port}/events"))
        // The file is named after the CAS id, so each test's distinct id makes it read only its
        // own configuration.
        File(dir, "$casId.json").writeText(config.toString())
        var init: InitialConfiguration? = null
        // The manager runs in test ad mode and takes its configuration from the local server
        // through cas_config_url. The completion listener sets init, which until then polls.
        val manager = CAS.buildManager()
            .withCasId(casId)
            .withTestAdMode(true)
            .withMediationExtras("cas_config_url", configs.url)
            .withCompletionListener { init = it }
            .build(RuntimeEnvironment.getApplication())
        until("initialization") { init != null }
        // The host is created only after initialization, and every show in these tests starts from
        // it.
        host = Robolectric.buildActivity(Activity::class.java).setup()
        // The load listener is added after initialization, so events records only loads that
        // happen from this point on.
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) {
                events += "loaded $type"
            }

            override fun onAdFailedToLoad(type: AdType, error: String?) {
                events += "load failed $type $error"
            }
        })
        return manager
    }

    /** The ad screen that the network opened: it shows, takes a click and is closed. */
    private fun clickAndClose() {
        // The network starts its screen from the host. Peeking waits without consuming the intent,
        // and nextStartedActivity then takes it.
        until("ad screen opened") { shadowOf(host.get()).peekNextStartedActivity() != null }
        val intent = shadowOf(host.get()).nextStartedActivity
        assertEquals(YNWebViewActivity::class.java.name, intent.component?.className)
        // Robolectric does not launch started activities by itself, so the screen is built from
        // the captured intent.
        val screen = Robolectric.buildActivity(YNWebViewActivity::class.java, intent).setup()
        until("shown") { "shown" in events }
        // The content's first child is a ViewGroup. Its child 0 is the ad view, which is clicked
        // first, and its child 1 is the Button that closes the screen, which puts "clicked" before
        // "closed".
        val root = screen.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        root.getChildAt(0).performClick()
        (root.getChildAt(1) as Button).performClick()
        screen.pause().stop().destroy()
        until("closed") { "closed" in events }
    }

    @Test
    fun interstitialLoadsAndShowsWithEveryCallbackInOrder() {
        val manager = manager("content.interstitial")
        manager.loadInterstitial()
        until("loaded") { manager.isInterstitialReady() }

        manager.showInterstitial(host.get(), callback)
        clickAndClose()

        // The impression reports cpm 1.0, which does not match the 3.0 interstitial price in the
        // configuration. It comes between shown and clicked.
        assertEquals(
            listOf("loaded Interstitial", "shown", "impression YsoNetwork 1.0", "clicked", "closed"),
            events
        )
        assertFalse(manager.isFullscreenAdVisible())
        // Show requested (7), shown (9), impression (2) and click (4) are posted as events.
        until("events") { posted.map { it.getInt("event") }.containsAll(listOf(7, 9, 2, 4)) }
        // Only the first posted event with code 2 is checked, and its cpm is compared with zero
        // tolerance.
        val impression = posted.first { it.getInt("event") == 2 }
        assertEquals("Interstitial", impression.getString("format"))
        assertEquals(1.0, impression.getDouble("cpm"), 0.0)
    }

    @Test
    fun rewardedReportsTheRewardBeforeClose() {
        val manager = manager("content.rewarded")
        manager.loadRewardedAd()
        until("loaded") { manager.isRewardedAdReady() }

        manager.showRewardedAd(host.get(), callback)
        clickAndClose()

        // The reward from onComplete comes after the click and before the close.
        assertEquals(
            listOf("loaded Rewarded", "shown", "impression YsoNetwork 1.0", "clicked", "reward", "closed"),
            events
        )
    }

    @Test
    fun rewardedWithoutFillFallsBackToInterstitialAndRewards() {
        // CAS.settings is global and outlives the test, so the flag is reset in finally.
        CAS.settings.allowInterstitialAdsWhenVideoCostAreLower = true
        try {
            // This configuration has no rewarded bid, so the rewarded readiness seen below depends
            // on the flag that was set above.
            val manager = manager("content.fallback", rewardedBid = false)
            manager.loadRewardedAd()
            until("loaded") { manager.isRewardedAdReady() }

            manager.showRewardedAd(host.get(), callback)
            clickAndClose()

            // The interstitial in its place is reported as the rewarded ad and rewards on close.
            assertEquals(
                listOf("loaded Rewarded", "shown", "impression YsoNetwork 1.0", "clicked", "reward", "closed"),
                events
            )
        } finally {
            CAS.settings.allowInterstitialAdsWhenVideoCostAreLower = false
        }
    }

    @Test
    fun showBeforeLoadReportsNotReady() {
        val manager = manager("content.notready")
        // No load comes before this show, so the only callback is onShowFailed with the NOT_READY
        // message, and no show follows it.
        manager.showInterstitial(host.get(), callback)
        until("failure") { events.isNotEmpty() }

        assertEquals(listOf("failed ${AdError.NOT_READY.message}"), events)
        assertFalse(manager.isFullscreenAdVisible())
    }

    @Test
    fun enabledTypeLoadsByItselfAndDisabledReleases() {
        val manager = manager("content.enabled")
        // Enabling the type starts a load without a call to loadInterstitial. Disabling it makes
        // isInterstitialReady false at once and adds no event.
        manager.setEnabled(AdType.Interstitial, true)
        until("loaded") { manager.isInterstitialReady() }
        assertEquals(listOf("loaded Interstitial"), events)

        manager.setEnabled(AdType.Interstitial, false)
        assertFalse(manager.isInterstitialReady())
    }

    @Test
    fun appReturnShowsInterstitial() {
        val manager = manager("content.return")
        // Robolectric makes an Application for each test while the SDK's state lives on, so the
        // registry is pointed at this test's activities.
        val app = RuntimeEnvironment.getApplication()
        app.unregisterActivityLifecycleCallbacks(SdkSettings.screenRegistry)
        SdkSettings.screenRegistry.register(app)
        SdkSettings.screenRegistry.blockedUntil = 0
        // The first host was created before the registry was pointed at this application, so it is
        // replaced with one that the registry tracks.
        host.pause().stop().destroy()
        host = Robolectric.buildActivity(Activity::class.java).setup()
        manager.enableAppReturnAds(callback)
        manager.loadInterstitial()
        until("loaded") { manager.isInterstitialReady() }

        // Stopping the host and starting it again counts as a return to the app. The interstitial
        // then opens from the host and reports to the callback that was given to
        // enableAppReturnAds.
        host.pause().stop()
        host.start().resume()
        clickAndClose()
        manager.disableAppReturnAds()

        assertEquals(
            listOf("loaded Interstitial", "shown", "impression YsoNetwork 1.0", "clicked", "closed"),
            events
        )
    }

    @Test
    fun lastPageContentWithEmptyUrlIsRefused() {
        val manager = manager("content.lastpage")
        // Content with a non-empty destination is kept and read back. Setting content with an
        // empty destination leaves none, so the getter returns null.
        manager.setLastPageAdContent(LastPageAdContent("https://example.test/"))
        assertEquals("https://example.test/", manager.getLastPageAdContent()?.destinationURL)

        manager.setLastPageAdContent(LastPageAdContent(""))
        assertNull(manager.getLastPageAdContent())
    }
}
