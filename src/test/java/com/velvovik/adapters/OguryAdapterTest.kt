package com.velvovik.adapters

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.ogury.ad.interstitial.ui.InterstitialActivity
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationScreenAd
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/** OguryAdapter as the SDK drives it: init, then loads and shows through the adapter API. */
@RunWith(RobolectricTestRunner::class)
class OguryAdapterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = ArrayList<String>()
    private val adapter = OguryAdapter()

    /** A request or listener of the SDK: answers the given getters and records its on* calls. */
    private inline fun <reified T> sdk(vararg answers: Pair<String, Any?>): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, args ->
            if (m.name.startsWith("on")) {
                events += m.name + (args?.filterIsInstance<AdError>()?.joinToString("") { " ${it.code} ${it.message}" } ?: "")
            }
            mapOf("getContext" to app, *answers)[m.name] ?: if (m.returnType == Boolean::class.javaPrimitiveType) false else null
        } as T

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun initOgury() {
        val init = sdk<MediationInitAdRequest>(
            "requireAppID" to "ogury-asset-key1",
            "getPrivacy" to sdk<MediationUserPrivacy>(),
            "getContextService" to sdk<ContextService>()
        )
        adapter.initRequest = init
        adapter.initAds(init)
        idle()
        assertEquals(listOf("onSuccess"), events)
        events.clear()
    }

    private fun showFullscreen(ad: MediationScreenAd) {
        val listener = sdk<MediationAdListener>()
        ad.listener = listener
        ad.showScreen(listener)
        val screen = Robolectric.buildActivity(InterstitialActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        screen.get().finish()
        screen.destroy()
    }

    @Test
    fun interstitialLoadsAndShows() {
        val loader = adapter.loadAd(sdk<MediationInterstitialAdRequest>("getUnitId" to "ogury_inter"))
        idle()
        showFullscreen(loader as MediationScreenAd)
        assertEquals(listOf("onSuccess", "onAdShowed", "onAdImpression", "onAdDismissed"), events)
    }

    @Test
    fun rewardedLoadsShowsAndRewards() {
        val loader = adapter.loadAd(sdk<MediationRewardedAdRequest>("getUnitId" to "ogury_rewarded"))
        idle()
        showFullscreen(loader as MediationScreenAd)
        assertEquals(listOf("onSuccess", "onAdShowed", "onAdImpression", "onUserEarnedReward", "onAdDismissed"), events)
    }

    @Test
    fun bannerLoadsAndCountsImpressionOnScreen() {
        val request = sdk<MediationBannerAdRequest>(
            "getUnitId" to "ogury_banner", "getAdSize" to AdSize.BANNER, "getAdSizeId" to 0,
            "createAdLayout" to ViewGroup.LayoutParams(-1, -2)
        )
        val banner = adapter.loadAd(request) as MediationBannerAd
        idle()
        val listener = sdk<MediationAdListener>()
        banner.listener = listener
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(banner.createView(request, listener))
        assertEquals(listOf("onSuccess", "onAdImpression"), events)
    }

    @Test
    fun unknownUnitFailsWithTheMappedError() {
        adapter.loadAd(sdk<MediationInterstitialAdRequest>("getUnitId" to "unknown_inter"))
        idle()
        // Ogury's LOAD_ERROR 2100 maps to invalid configuration (10) with Ogury's message.
        assertEquals(listOf("onFailure 10 Unknown ad unit unknown_inter"), events)
    }
}
