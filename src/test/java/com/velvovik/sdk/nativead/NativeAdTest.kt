/*
 * Loads native ads through CASNativeLoader from configuration files copied out of stubs/config,
 * then renders one in CASNativeView. loadAds copies the named file under a fresh CAS id ending in
 * ".native" and serves it while the load runs. It builds a manager for Native only, waits for
 * initialization and asks for count ads. The shared callback appends every event to events and
 * keeps each loaded ad in ads. The render test reuses that callback as the ad's impression
 * listener, so impressions and clicks land in the same list.
 */
package com.velvovik.sdk.nativead

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.android.CAS
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.OnAdImpressionListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.config.ConfigServer
import java.io.File
import java.nio.file.Files
import java.time.Duration

/** Native ads through the public loader, for CAS ids of the configuration stand-in. */
@RunWith(RobolectricTestRunner::class)
class NativeAdTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = ArrayList<String>()
    private val ads = ArrayList<NativeAdContent>()
    private var loader: CASNativeLoader? = null

    /**
     * This object is the loader's callback, and it also becomes an ad's impression listener once
     * it is set on that ad.
     */
    private val callback = object : NativeAdContentCallback, OnAdImpressionListener {
        override fun onNativeAdLoaded(ad: NativeAdContent, info: AdContentInfo) {
            events += "loaded ${info.sourceName}"
            ads += ad
        }
        override fun onNativeAdFailedToLoad(error: AdError) { events += "failed $error" }
        override fun onNativeAdClicked(ad: NativeAdContent, info: AdContentInfo) { events += "clicked" }
        override fun onNativeAdFailedToShow(ad: NativeAdContent, error: AdError) { events += "failedToShow $error" }
        override fun onAdImpression(ad: AdContentInfo) { events += "impression ${ad.sourceName}" }
    }

    /**
     * Each round moves the looper clock by 50 ms and sleeps 10 ms of real time, for up to 10
     * seconds of real time.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out: $events")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** Loads for a CAS id of its own (managers stay cached per id) with the configuration of [example]. */
    private fun loadAds(example: String, count: Int) = ConfigServer(Files.createTempDirectory("config").toFile()
        .also { File("stubs/config/$example.json").copyTo(File(it, "$example.native.json")) }).use { server ->
        val casId = "$example.native"
        // use closes the server when this block ends, which is after the waits below.
        var init: InitialConfiguration? = null
        CAS.buildManager().withCasId(casId).withAdTypes(AdType.Native)
            .withMediationExtras("cas_config_url", server.url)
            .withCompletionListener { init = it }
            .build(activity)
        idleUntil { init != null }
        loader = CASNativeLoader(activity, casId, callback).apply { loadAds(count) }
        // Stops at one event per requested ad or at any failure, whichever comes first. Fewer
        // loads with no failure would time out.
        idleUntil { events.size == count || events.any { it.startsWith("failed") } }
    }

    @Test
    fun twoMaxNativeAdsLoadAndOneIsRenderedClickedAndDestroyed() {
        loadAds("com.example.applovin", 2)
        assertEquals(listOf("loaded AppLovin", "loaded AppLovin"), events)

        val ad = ads[0]
        // The listener is set before the view binds the ad, so the impression that binding causes
        // is recorded as the third event.
        ad.onImpressionListener = callback
        val view = CASNativeView(activity)
        // The medium rectangle template provides the headline, call-to-action, icon and media
        // views that are checked after binding.
        view.adTemplateSize = AdSize.MEDIUM_RECTANGLE
        activity.setContentView(view)
        view.setNativeAd(ad)
        idleUntil { events.size == 3 }
        assertEquals("Stand-in ad", view.headlineView!!.text.toString())
        assertEquals("Open", view.callToActionView!!.text.toString())
        assertNotNull(view.iconView!!.drawable)
        assertEquals(1, view.mediaView!!.childCount)

        // The call-to-action click gives the fourth event. The ad label click only opens the info
        // popup and adds no event, as the final list shows.
        view.callToActionView!!.performClick()
        idleUntil { events.size == 4 }
        view.adLabelView!!.performClick()
        val popup = ShadowDialog.getLatestDialog()
        assertEquals("NativeAdInfoPopup", popup.javaClass.simpleName)
        assertTrue(popup.isShowing)
        popup.dismiss()

        // Both loaded ads are destroyed, after which the first one reports itself expired.
        ad.destroy()
        ads[1].destroy()
        assertEquals(listOf("impression AppLovin", "clicked"), events.drop(2))
        assertTrue(ad.isExpired)
    }

    @Test
    fun idWithoutNativeUnitsReportsTheLoadError() {
        // This configuration has no Native units, so the loader reports a single failure that
        // carries the message and code shown.
        loadAds("com.example.app", 1)
        assertEquals(listOf("failed No Native units in the configuration (10)"), events)
    }
}
