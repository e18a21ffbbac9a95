package com.velvovik.adapters

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import com.cleversolutions.ads.AdSize
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/** An Ogury banner as the SDK drives the adapter (the manager's banner view is not joined yet). */
@RunWith(RobolectricTestRunner::class)
class OguryAdapterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = ArrayList<String>()

    /** A request or listener of the SDK: answers the given getters and records its on* calls. */
    private inline fun <reified T> sdk(vararg answers: Pair<String, Any?>): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ ->
            if (m.name.startsWith("on")) events += m.name
            mapOf("getContext" to app, *answers)[m.name] ?: if (m.returnType == Boolean::class.javaPrimitiveType) false else null
        } as T

    @Test
    fun bannerLoadsAndReportsImpressionAndClick() {
        val adapter = OguryAdapter()
        val init = sdk<MediationInitAdRequest>(
            "requireAppID" to "OGY-0123456789AB",
            "getPrivacy" to sdk<MediationUserPrivacy>(),
            "getContextService" to sdk<ContextService>()
        )
        adapter.initRequest = init
        adapter.initAds(init)
        shadowOf(Looper.getMainLooper()).idle()

        val request = sdk<MediationBannerAdRequest>(
            "getUnitId" to "ogury-banner", "getAdSize" to AdSize.BANNER, "getAdSizeId" to 0,
            "createAdLayout" to ViewGroup.LayoutParams(-1, -2)
        )
        val banner = adapter.loadAd(request) as MediationBannerAd
        shadowOf(Looper.getMainLooper()).idle()
        val listener = sdk<MediationAdListener>()
        banner.listener = listener
        val view = banner.createView(request, listener) as ViewGroup
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)
        view.getChildAt(0).performClick()
        assertEquals(listOf("onSuccess", "onSuccess", "onAdImpression", "onAdClicked"), events)
    }
}
