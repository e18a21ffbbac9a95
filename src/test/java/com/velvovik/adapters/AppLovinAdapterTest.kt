package com.velvovik.adapters

import android.os.Looper
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.MediationAdLoaderUI
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/** AppLovinAdapter as the SDK drives it for a native unit, which the manager does not load yet. */
@RunWith(RobolectricTestRunner::class)
class AppLovinAdapterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = ArrayList<Pair<String, Any?>>()

    /** A request of the SDK: answers the given getters (itself for "self") and records its on* calls. */
    private inline fun <reified T> sdk(vararg answers: Pair<String, Any?>): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { self, m, args ->
            if (m.name.startsWith("on")) events += m.name to args?.firstOrNull()
            val answer = mapOf("getContext" to app, *answers)[m.name]
            when {
                answer == "self" -> self
                answer != null -> answer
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
        val init = sdk<MediationInitAdRequest>(
            "getAppID" to "k".repeat(86), "getConfigurations" to listOf(unit),
            "getPrivacy" to sdk<MediationUserPrivacy>(), "getContextService" to sdk<ContextService>()
        )
        adapter.initRequest = init
        adapter.initAds(init)
        shadowOf(Looper.getMainLooper()).idle()

        val request = sdk<MediationNativeAdRequest>(
            "getUnitLabel" to "Core", "getUnitId" to "0123456789abcdef",
            "getFormat" to AdFormat.NATIVE, "forNativeAd" to "self"
        )
        val loader = adapter.loadAd(request)
        (loader as MediationAdLoaderWork).loadAd(request)
        (loader as MediationAdLoaderUI).loadAdUI(request)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("onSuccess", "onSuccess"), events.map { it.first })
        val content = events[1].second as MediationNativeAdContent
        assertEquals("Stand-in ad", content.headline)
        assertEquals(5, content.sourceId)
    }
}
