/*
 * Kotlin extensions that reach into AppLovin SDK internals through its implementation classes and
 * reflection. The adapters use them to read an ad's view, set internal ad values and remove a
 * winning ad from the SDK's tracker. Reflection failures are logged and swallowed rather than
 * thrown.
 */
package com.velvovik.adapters.applovin

import android.util.Log
import android.view.View

import com.applovin.impl.a3
import com.applovin.impl.a5
import com.applovin.impl.sdk.l
import com.applovin.impl.sdk.m
import com.applovin.impl.sdk.q
import com.applovin.mediation.MaxAd
import com.applovin.sdk.AppLovinSdk
import com.velvovik.mediation.api.MediationAdFactory

val a3.adView: View?
    get() = z()

val AppLovinSdk.internalSettings: q
    get() = coreSdk.c0()

fun AppLovinSdk.getInternalSdkConfig(): a5 = coreSdk.q0()

fun a3.resetAdValue() {
    setInternalAdValue("susaode", 0)
}

/**
 * Returns null for ads that are not of the internal a3 type, so callers skip the internal steps.
 */
fun MaxAd.asAppLovinAd() = this as? a3

val AppLovinSdk.coreSdk: l
    get() = a()

fun AppLovinSdk.removeWinningAd(ad: a3) {
    internalSettings.a(ad)
    if (MediationAdFactory.isDevLogsEnabled)
        Log.d("CAS.AI_C", "Winning ad removed from AL tracker " + ad.adUnitId)
}

/**
 * Null when the call throws or when the name does not end with MediationAdapter.
 */
val a3.adapterClassName: String?
    get() = runCatching {
        b().takeIf { it.endsWith("MediationAdapter") }
    }.getOrNull().also {
        if (it == null && MediationAdFactory.isDevLogsEnabled)
            Log.e("CAS.AI_C", "Failed to get adapter class name")
    }

fun a3.setInternalAdValue(key: String, value: Int) {
    try {
        // Looks up c on a3's superclass, not on a3 itself, with String and int parameters.
        val cMethod =
            a3::class.java.superclass.getDeclaredMethod("c", String::class.java, Int::class.java)
        cMethod.isAccessible = true
        cMethod.invoke(this, key, value)
    } catch (e: Throwable) {
        Log.w("CAS.AI_C", "setInternalAdValue failed", e)
    }
}

fun overridePackageName(packageName: String) {
    try {
        val field = m::class.java.getDeclaredField("j")
        field.isAccessible = true
        field[null] = packageName
    } catch (e: Throwable) {
        Log.w("CAS.AI_C", "Failed to override package name", e)
    }
}
