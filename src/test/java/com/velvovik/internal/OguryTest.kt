/*
 * Runs the network's interstitial, rewarded and banner ads through a mediation manager built from
 * the configurations in stubs/config under Robolectric, and also covers a load that fails for an
 * unknown ad unit. manager() keeps the local config server open only until initialization
 * completes. load() adds a load listener and requests one fullscreen ad. The fullscreen tests then
 * show that ad and hand the opened screen to tapAndClose(). Callbacks append to events, and
 * until() pumps the main looper with short real sleeps until a condition holds; each test ends by
 * comparing the full ordered event list.
 */
package com.velvovik.internal

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.ogury.ad.interstitial.ui.InterstitialActivity
import com.velvovik.internal.services.SdkSettings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.config.ConfigServer
import java.io.File
import java.time.Duration

/** Ogury's ads through a manager whose configuration (in stubs/config) lists Ogury. */
@RunWith(RobolectricTestRunner::class)
class OguryTest {
    /**
     * The Application that Robolectric creates for this test; manager() hands it to the SDK.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = ArrayList<String>()

    private val callback = object : AdCallback {
        override fun onShown(ad: AdStatusHandler) { events += "shown ${ad.network}" }
        override fun onShowFailed(message: String) { events += "show failed $message" }
        override fun onClicked() { events += "clicked" }
        override fun onComplete() { events += "complete" }
        override fun onClosed() { events += "closed" }
    }

    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // Names the awaited step and dumps the events so far, which shows where the flow
            // stopped.
            if (System.currentTimeMillis() > end) throw AssertionError("$what did not happen: $events")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** Builds the manager of casId from the configurations of the stand-in. */
    private fun manager(casId: String): MediationManager = ConfigServer(File("stubs/config")).use { server ->
        // Robolectric makes an Application for each test while the SDK keeps the first one; the
        // network opens its screen from the SDK's application, so that is pointed at this test's.
        SdkSettings.contextService.applicationOrNull = app
        var ready = false
        val manager = CAS.buildManager().withCasId(casId).withMediationExtras("cas_config_url", server.url)
            .withCompletionListener { ready = true }.build(app)
        // ready is set only in the completion listener, so the manager is returned only after
        // initialization has finished.
        until("initialization") { ready }
        manager
    }

    /** Loads one fullscreen ad of type through the manager of casId. */
    private fun load(casId: String, type: AdType): MediationManager {
        val manager = manager(casId)
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) { events += "loaded $type" }
            override fun onAdFailedToLoad(type: AdType, error: String?) { events += "failed $type: $error" }
        })
        // Any type other than Rewarded loads an interstitial; banners go through manager()
        // directly instead.
        if (type == AdType.Rewarded) manager.loadRewardedAd() else manager.loadInterstitial()
        // The first event is the load result, success or failure, so a test that expects a failure
        // also returns from here.
        until("load") { events.isNotEmpty() }
        return manager
    }

    /** Opens the Ogury screen that the show started, taps the ad and closes the screen. */
    private fun tapAndClose() {
        until("ad screen opened") { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        // Checks that the show started the network's own interstitial screen before the test
        // builds that screen from the intent.
        assertEquals(InterstitialActivity::class.java.name, intent.component?.className)
        val screen = Robolectric.buildActivity(InterstitialActivity::class.java, intent).setup()
        // The first child of the content view is the ad's root layout; clicking its first child
        // produces the "clicked" event.
        val root = screen.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        root.getChildAt(0).performClick()
        root.getChildAt(1).performClick()
        // Takes the screen through to destroy, then waits for the closed callback.
        screen.pause().stop().destroy()
        until("closed") { "closed" in events }
    }

    @Test
    fun interstitialLoadsAndShows() {
        load("com.example.ogury", AdType.Interstitial).showInterstitial(activity, callback)
        tapAndClose()
        assertEquals(listOf("loaded Interstitial", "shown Ogury", "clicked", "closed"), events)
    }

    @Test
    fun rewardedLoadsShowsAndRewards() {
        load("com.example.ogury", AdType.Rewarded).showRewardedAd(activity, callback)
        tapAndClose()
        // Unlike the interstitial, the rewarded flow reports complete between clicked and closed.
        assertEquals(listOf("loaded Rewarded", "shown Ogury", "clicked", "complete", "closed"), events)
    }

    @Test
    fun bannerLoadsPresentsAndClicks() {
        val banner = CASBannerView(activity, manager("com.example.ogury"))
        banner.setSize(AdSize.BANNER)
        banner.adListener = object : AdViewListener {
            override fun onAdViewLoaded(view: CASBannerView) { events += "loaded" }
            override fun onAdViewFailed(view: CASBannerView, error: AdError) { events += "failed $error" }
            override fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) { events += "presented ${info.network}" }
            override fun onAdViewClicked(view: CASBannerView) { events += "clicked" }
        }
        activity.setContentView(banner)
        // Robolectric's window manager never tells the window it is visible: do as it would.
        val window = activity.window.decorView.parent
        // The decor view's parent is the window's root; its hidden visibility method is called by
        // reflection.
        window.javaClass.getMethod("dispatchAppVisibility", Boolean::class.java).invoke(window, true)
        until("presented") { "presented Ogury" in events }
        // The Ogury banner view holds the ad page.
        (banner.getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        until("clicked") { "clicked" in events }
        assertEquals(listOf("loaded", "presented Ogury", "clicked"), events)
    }

    @Test
    fun unknownUnitFailsWithTheMappedError() {
        // load() returns after the first event, which here is the failure; the assertion checks
        // the full message the manager forms.
        load("com.example.unknownunit", AdType.Interstitial)
        // Ogury's LOAD_ERROR 2100 maps to invalid configuration (10) with Ogury's message.
        assertEquals(
            listOf("failed Interstitial: Invalid configuration 20: Unknown ad unit unknown-inter Please contact support with CAS ID for assistance."),
            events
        )
    }
}
