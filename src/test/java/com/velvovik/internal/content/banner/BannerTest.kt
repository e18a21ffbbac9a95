/*
 * Checks CASBannerView under Robolectric with a single bid unit. banner() writes a configuration
 * for its CAS id, builds a manager on the host activity and waits for initialization. It then
 * creates the view from an attribute set that carries bannerSize, as XML inflation would. The view
 * gets the manager and a listener that appends to events, becomes the host's content, and has its
 * window marked visible by reflection, after which it loads with no explicit call. BidServer
 * records its requests, so their count shows how many loads reached it.
 */
package com.velvovik.internal.content.banner

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.velvovik.sdk.android.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.bidding.BidServer
import stubs.config.ConfigServer
import java.io.File
import java.nio.file.Files
import java.time.Duration

/** CASBannerView declared with app:bannerSize, served by YsoNetwork from a bid of the stand-in. */
@RunWith(RobolectricTestRunner::class)
class BannerTest {
    /**
     * No markup is set here. The tests that need an ad call setMarkup, and the no-fill test leaves
     * it unset.
     */
    private val bids = BidServer("yso")
    private val dir: File = Files.createTempDirectory("config").toFile()
    private val configs = ConfigServer(dir)
    private val events = ArrayList<String>()
    /**
     * The field is built per test instance, so each test has its own resumed Activity. That
     * Activity is both the manager's context and the banner's parent.
     */
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun close() {
        bids.close()
        configs.close()
    }

    /** Runs the main thread, moving its clock by stepMs each round, until done. */
    private fun until(what: String, stepMs: Long = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("$what did not happen: $events")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            Thread.sleep(10)
        }
    }

    /** The banner, put in the host's content, of a manager whose only unit is YsoNetwork. */
    private fun banner(casId: String, size: String): CASBannerView {
        // The configuration has only a banner_rtb setting and a Banner price of 1.0. Unit 25 links
        // to the adapter entry that points at the bid server.
        val config = JSONObject()
            .put("units", JSONArray().put(JSONObject()
                .put("id", 25).put("net", "YsoNetwork").put("label", "Bid")
                .put("settings", """{"banner_rtb":"yso-banner"}""")))
            .put("prices", JSONObject().put("Banner", JSONArray().put(1.0)))
            .put("adapters", JSONArray().put(JSONObject().put("id", 25).put("endpoint", bids.url())))
        File(dir, "$casId.json").writeText(config.toString())
        var init: InitialConfiguration? = null
        val manager = CAS.buildManager()
            .withCasId(casId)
            .withTestAdMode(true)
            .withMediationExtras("cas_config_url", configs.url)
            .withCompletionListener { init = it }
            .build(host)
        until("initialization") { init != null }
        // size is an attribute value such as "Adaptive" or "Standard320x50", and it is read just
        // as it would be from XML.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.bannerSize, size).build()
        return CASBannerView(host, attrs).apply {
            this.manager = manager
            adListener = object : AdViewListener {
                override fun onAdViewLoaded(view: CASBannerView) {
                    events += "loaded"
                }

                override fun onAdViewFailed(view: CASBannerView, error: AdError) {
                    events += "failed ${error.code}"
                }

                override fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) {
                    events += "presented ${info.network}"
                }

                override fun onAdViewClicked(view: CASBannerView) {
                    events += "clicked"
                }
            }
            host.setContentView(this)
            // Robolectric's window manager never tells the window it is visible: do as it would.
            val window = host.window.decorView.parent
            window.javaClass.getMethod("dispatchAppVisibility", Boolean::class.java).invoke(window, true)
        }
    }

    @Test
    fun adaptiveBannerLoadsAndPresentsYsoAdInTheAdaptiveLayout() {
        bids.setMarkup("<yso-ad/>")
        val banner = banner("banner.adaptive", "Adaptive")
        until("presented") { "presented YsoNetwork" in events }
        // The presented ad is the banner's first child, a TextView whose text is checked below.
        val ad = banner.getChildAt(0) as TextView
        ad.performClick()
        until("clicked") { "clicked" in events }

        assertEquals(listOf("loaded", "presented YsoNetwork", "clicked"), events)
        assertEquals("Ad", ad.text)
        // In the adaptive layout the ad spans the full width, and its height equals the size's
        // heightPixels for this host.
        assertTrue(banner.getSize().isAdaptive)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, ad.layoutParams.width)
        assertEquals(banner.getSize().heightPixels(host), ad.layoutParams.height)
    }

    @Test
    fun refreshesAfterItsIntervalOnlyWhileShown() {
        bids.setMarkup("<yso-ad/>")
        val banner = banner("banner.refresh", "Standard320x50")
        banner.refreshInterval = 2
        until("presented") { "presented YsoNetwork" in events }

        // The interval is 2, and five one-second idles pass while the banner is GONE. A single bid
        // request after that shows that no refresh ran while the banner was hidden.
        banner.visibility = View.GONE
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        assertEquals(1, bids.requests().size)

        banner.visibility = View.VISIBLE
        // A 100 ms step moves the looper clock faster than the default step, so the interval
        // passes within the real-time limit. The second presentation comes with the second bid
        // request.
        until("refresh", 100) { events.count { it == "presented YsoNetwork" } == 2 }
        assertEquals(2, bids.requests().size)
    }

    @Test
    fun loadWithoutFillReportsFailureToListener() {
        // Without markup the bid brings no ad, so the listener's first event is a failure with
        // error code 3.
        banner("banner.nofill", "Standard320x50")
        until("failure") { events.isNotEmpty() }
        assertEquals("failed 3", events[0])
    }
}
