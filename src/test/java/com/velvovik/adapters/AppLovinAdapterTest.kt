/*
 * The four tests drive AppLovinAdapter in different ways. The first two use proxies of the SDK's
 * request interfaces, the third a hand-built ad object, and the fourth a CAS manager that reads
 * its configuration from a ConfigServer over stubs/config. Every callback is recorded in the
 * events list as a name and value pair, and each test asserts on that list or on a returned value.
 * Robolectric's main looper is idled explicitly, so work queued on it runs before the checks.
 */
package com.velvovik.adapters

import android.app.Activity
import android.os.Looper
import com.applovin.adview.AppLovinFullscreenActivity
import com.applovin.impl.a3
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdWaterfallInfo
import com.applovin.mediation.MaxMediatedNetworkInfo
import com.applovin.mediation.MaxNetworkResponseInfo
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.android.CAS
import com.velvovik.adapters.applovin.getAdNetworkId
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.MediationAdLoaderUI
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.config.ConfigServer
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration

/**
 * AppLovinAdapter with the configuration com.example.applovin: its "Core" interstitial unit runs in
 * MAX mode, its unlabelled rewarded unit as a demand source. Native units (not loaded by the
 * manager yet) and the unit id rule through the adapter API, as the SDK calls it.
 */
@RunWith(RobolectricTestRunner::class)
class AppLovinAdapterTest {
    /**
     * The Robolectric application: every proxy gets it as its getContext answer, and the manager
     * is built with it.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty list. Proxies
     * add their on* calls with the first argument, and the callback adds its own short names.
     */
    private val events = ArrayList<Pair<String, Any?>>()

    /** A request of the SDK: answers the given getters (itself for "self") and records its on* calls. */
    private inline fun <reified T> sdk(vararg answers: Pair<String, Any?>): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { self, m, args ->
            if (m.name.startsWith("on")) events += m.name to args?.firstOrNull()
            // getContext comes first so that a test's own answer for it wins, since the later pair
            // for a key wins in mapOf.
            val answer = mapOf("getContext" to app, *answers)[m.name]
            when {
                // The "self" answer lets a converting getter such as forNativeAd return the same
                // proxy, so one object serves as several views of a request.
                answer == "self" -> self
                answer != null -> answer
                // An unanswered method gets false if it returns boolean. If it returns int, it
                // gets its second argument when there is one, so a call (key, 3) gives 3, and 0
                // otherwise. Anything else gets null. hashCode and equals also reach this handler,
                // giving 0 and false.
                m.returnType == Boolean::class.javaPrimitiveType -> false
                m.returnType == Int::class.javaPrimitiveType -> args?.getOrNull(1) ?: 0
                else -> null
            }
        } as T

    @Test
    fun coreNativeUnitLoadsMaxNativeAd() {
        val adapter = AppLovinAdapter()
        val unit = sdk<MediationInfo>(
            "getUnitLabel" to "Core", "getParameterKeys" to setOf("native_id"),
            "getStrParameter" to "0123456789abcdef"
        )
        // The unit proxy answers getStrParameter with the same 16-character id whatever key is
        // asked, so native_id reads as the id the native request uses later.
        val init = sdk<MediationInitAdRequest>(
            "getAppID" to "k".repeat(86), "getConfigurations" to listOf(unit),
            "getPrivacy" to sdk<MediationUserPrivacy>(), "getContextService" to sdk<ContextService>()
        )
        adapter.initRequest = init
        adapter.initAds(init)
        // idle runs everything queued on the main looper so far, so initialization work placed
        // there completes before loading.
        shadowOf(Looper.getMainLooper()).idle()

        val request = sdk<MediationNativeAdRequest>(
            "getUnitLabel" to "Core", "getUnitId" to "0123456789abcdef",
            "getFormat" to AdFormat.NATIVE, "forNativeAd" to "self"
        )
        // The one loader is driven by hand through both stages on the test thread: the work stage
        // loadAd first, then loadAdUI.
        val loader = adapter.loadAd(request)
        (loader as MediationAdLoaderWork).loadAd(request)
        (loader as MediationAdLoaderUI).loadAdUI(request)
        shadowOf(Looper.getMainLooper()).idle()

        // Across all proxies exactly two on* calls happen, both onSuccess. The first argument of
        // the second call is the native content checked below.
        assertEquals(listOf("onSuccess", "onSuccess"), events.map { it.first })
        val content = events[1].second as MediationNativeAdContent
        assertEquals("Stand-in ad", content.headline)
        assertEquals(5, content.sourceId)
    }

    @Test
    fun coreUnitIdOfWrongLengthFailsWithCode10() {
        // al-inter-15char has 15 characters, one short of the 16 the message demands; nothing is
        // initialized in this test.
        val request = sdk<MediationInterstitialAdRequest>("getUnitLabel" to "Core", "getUnitId" to "al-inter-15char")
        // A rejected id gives no loader. The request proxy records exactly one on* call, and its
        // first argument is the AdError.
        assertEquals(null, AppLovinAdapter().loadAd(request))
        val error = events.single().second as AdError
        assertEquals(10 to "Placement ID 'al-inter-15char' must be 16 chars long", error.code to error.message)
    }

    /** A loaded waterfall response whose adapter class lacks the "MediationAdapter" suffix. */
    @Test
    fun waterfallAdapterClassWithoutTheSuffixMapsByItsName() {
        val response = object : MaxNetworkResponseInfo {
            override fun getAdLoadState() = MaxNetworkResponseInfo.AdLoadState.AD_LOADED
            // Each lambda fills the single abstract method of a Java interface through SAM
            // conversion.
            override fun getMediatedNetwork() = MaxMediatedNetworkInfo { "com.example.adapters.Ogury" }
        }
        val ad = object : a3("unit", MaxAdFormat.INTERSTITIAL, null, null, null) {
            override fun b() = "com.example.adapters.Custom"
            // The waterfall holds just this one loaded response.
            override fun getWaterfall() = MaxAdWaterfallInfo { listOf(response) }
        }
        assertEquals(20, ad.getAdNetworkId())
    }

    private fun idleUntil(done: () -> Boolean) {
        // Gives up after 10 s of wall time without failing. The next line then shows the stall;
        // for example, init!! throws when initialization never completed.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            // Each pass moves the looper clock 50 ms and runs the tasks due in that span. The real
            // sleep gives other threads time to post work to the looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /**
     * One object serves as both the manager's load listener and the show callback. A failed or
     * showFailed entry would make the final list comparison fail.
     */
    private val callback = object : AdCallback, AdLoadCallback {
        override fun onAdLoaded(type: AdType) { events += "loaded" to type }
        override fun onAdFailedToLoad(type: AdType, error: String?) { events += "failed" to error }
        override fun onShown(ad: AdStatusHandler) { events += "shown" to ad.network }
        override fun onShowFailed(message: String) { events += "showFailed" to message }
        override fun onComplete() { events += "complete" to null }
        override fun onClosed() { events += "closed" to null }
    }

    @Test
    fun managerShowsMaxInterstitialAndDemandRewarded() {
        ConfigServer(File("stubs/config")).use { server ->
            var init: InitialConfiguration? = null
            // The cas_config_url extra makes the manager fetch the com.example.applovin
            // configuration from the ConfigServer.
            val manager = CAS.buildManager().withCasId("com.example.applovin")
                .withAdTypes(AdType.Interstitial, AdType.Rewarded)
                .withMediationExtras("cas_config_url", server.url)
                .withCompletionListener { init = it }
                .build(app)
            // The completion listener stores the InitialConfiguration. Polling waits for it, and a
            // null error means initialization succeeded.
            idleUntil { init != null }
            assertEquals(null, init!!.error)
            // Registered after initialization, so only load events from here on are recorded.
            manager.onAdLoadEvent.add(callback)
            // setup takes the host through create, start and resume, so it can serve as the
            // activity that shows the ads.
            val host = Robolectric.buildActivity(Activity::class.java).setup()
            val activity = host.get()
            for (type in listOf(AdType.Interstitial, AdType.Rewarded)) {
                if (type == AdType.Interstitial) manager.loadInterstitial() else manager.loadRewardedAd()
                // Waits until the newest event is "loaded". In the second round the newest event
                // is still "closed" from the first, so an old "loaded" cannot satisfy the wait.
                idleUntil { events.lastOrNull()?.first == "loaded" }
                if (type == AdType.Interstitial) manager.showInterstitial(activity, callback)
                else manager.showRewardedAd(activity, callback)
                // Robolectric only records started activities, so the loop waits until the show's
                // intent for the full-screen activity is queued.
                idleUntil { shadowOf(app).peekNextStartedActivity() != null }
                // nextStartedActivity takes the recorded intent off the queue, and the screen is
                // built from it and run through setup like a launched activity.
                val screen = Robolectric.buildActivity(
                    AppLovinFullscreenActivity::class.java, shadowOf(app).nextStartedActivity
                ).setup()
                idleUntil { events.last().first == "shown" }
                // Finishing the screen and taking it through pause, stop and destroy ends the ad,
                // after which "closed" is awaited.
                screen.get().finish()
                screen.pause().stop().destroy()
                idleUntil { events.last().first == "closed" }
            }
            host.pause().stop().destroy()
            // "complete" appears only in the rewarded round, and both rounds report AppLovin as
            // the network in "shown".
            assertEquals(
                listOf("loaded" to AdType.Interstitial, "shown" to "AppLovin", "closed" to null,
                    "loaded" to AdType.Rewarded, "shown" to "AppLovin", "complete" to null, "closed" to null),
                events
            )
        }
    }
}
