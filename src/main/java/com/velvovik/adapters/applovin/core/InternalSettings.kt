/*
 * Pushes fixed key/value pairs into the AppLovin SDK's internal configuration, looking each
 * property up by string key through SDK internals. applyMediationSettings sets one group and,
 * while the registry is not yet marked initialized, also the group in applyAdSettings. Both do
 * nothing when no SDK is registered.
 */
package com.velvovik.adapters.applovin.core

import android.util.Log

import com.applovin.impl.t3
import com.applovin.impl.z4
import com.applovin.sdk.AppLovinSdk
import com.velvovik.adapters.applovin.getInternalSdkConfig

internal object InternalSettings {

    /**
     * A key that resolves to null is skipped. Any exception is only logged, so an unknown key or
     * an SDK error never stops the caller.
     */
    private fun setInternalProperty(key: String, value: Any?, sdk: AppLovinSdk) {
        try {
            getInternalProperty(key)?.let { property ->
                sdk.getInternalSdkConfig().a(property, value)
            }
        } catch (e: Throwable) {
            Log.w("CAS.AI_C", "Internal settings failed", e)
        }
    }

    fun applyAdSettings() {
        val sdk = MaxAdapterRegistry.getSdk() ?: return
        setInternalProperty("saf", "", sdk)
        setInternalProperty("saui", "", sdk)
    }

    /**
     * Returns null, with a warning, when the key is unknown.
     */
    fun getInternalProperty(key: String): z4? {
        Class.forName(t3::class.java.name) // Trigger SDK internal properties
        val targetProperty = t3.a(key)
        if (targetProperty == null) {
            Log.w("CAS.AI_C", "Internal property '$key' not found")
        }
        return targetProperty
    }

    fun applyMediationSettings() {
        val sdk = MaxAdapterRegistry.getSdk() ?: return
        setInternalProperty("mra_af", "", sdk)
        setInternalProperty("mra", -1, sdk)
        setInternalProperty("teouauiidb", false, sdk)
        setInternalProperty("susaode", false, sdk)
        setInternalProperty("auto_init_mediation_debugger", false, sdk)

        if (!MaxAdapterRegistry.isInitialized()) {
            applyAdSettings()
        }
    }

}
