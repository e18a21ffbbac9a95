/*
 * Holds the SDK's process-wide state: a settable manager reference, one shared settings object and
 * one shared targeting object, all created with the object. buildManager returns a new
 * CASManagerBuilder on each call. Its with* methods each return a ManagerBuilder so they chain,
 * and one of the initialize or build overloads ends the chain by producing a MediationManager.
 */
package com.cleversolutions.ads.android

import android.app.Activity
import android.content.Context
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.TargetingOptions
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.velvovik.internal.mediation.CASManagerBuilder
import com.velvovik.internal.services.SdkAdsSettings
import com.velvovik.mediation.ContextService
import com.velvovik.sdk.android.BuildConfig

/** Entry point of the SDK. */
object CAS {

    /** The last manager built. */
    @JvmStatic
    var manager: MediationManager? = null

    /**
     * Reads the version name compiled into the SDK's BuildConfig.
     */
    @JvmStatic
    fun getSDKVersion(): String = BuildConfig.VERSION_NAME

    /** The global settings of the SDK. */
    @JvmStatic
    val settings: AdsSettings = SdkAdsSettings()

    /** What the app tells about its user for ad targeting. */
    @JvmStatic
    val targetingOptions = TargetingOptions()

    /** Starts the configuration of a manager. */
    @JvmStatic
    fun buildManager(): ManagerBuilder = CASManagerBuilder()

    /**
     * Every configuration call returns a builder so calls chain, and only the last four methods
     * produce a manager.
     */
    interface ManagerBuilder {
        fun withCasId(casId: String): ManagerBuilder

        fun withManagerId(managerId: String): ManagerBuilder

        fun withTestAdMode(testAdMode: Boolean): ManagerBuilder

        fun withAdTypes(vararg adTypes: AdType): ManagerBuilder

        // Takes the ad types as one Int instead of as AdType values.
        fun withEnabledAdTypes(types: Int): ManagerBuilder

        fun withCompletionListener(listener: InitializationListener): ManagerBuilder

        fun withConsentFlow(flow: ConsentFlow): ManagerBuilder

        fun withMediationExtras(key: String, value: String): ManagerBuilder

        fun withFramework(name: String, version: String): ManagerBuilder

        fun withUserID(userID: String): ManagerBuilder

        // These overloads differ only in where the context comes from: an Activity, any Context,
        // or a ContextService.
        fun initialize(context: Activity): MediationManager

        fun initialize(context: Context): MediationManager

        fun initialize(contextService: ContextService): MediationManager

        fun build(context: Context): MediationManager
    }
}
