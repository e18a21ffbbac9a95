package com.cleversolutions.ads.android

import android.app.Activity
import android.content.Context
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.velvovik.mediation.ContextService
import com.velvovik.sdk.android.BuildConfig

/** Entry point of the SDK. */
object CAS {

    /** The last manager built. */
    @JvmStatic
    var manager: MediationManager? = null

    @JvmStatic
    fun getSDKVersion(): String = BuildConfig.VERSION_NAME

    /** Starts the configuration of a manager; the start issue joins it to CASManagerBuilder. */
    @JvmStatic
    fun buildManager(): ManagerBuilder = TODO("joined by the start issue")

    interface ManagerBuilder {
        fun withCasId(casId: String): ManagerBuilder

        fun withManagerId(managerId: String): ManagerBuilder

        fun withTestAdMode(testAdMode: Boolean): ManagerBuilder

        fun withAdTypes(vararg adTypes: AdType): ManagerBuilder

        fun withEnabledAdTypes(types: Int): ManagerBuilder

        fun withCompletionListener(listener: InitializationListener): ManagerBuilder

        fun withConsentFlow(flow: ConsentFlow): ManagerBuilder

        fun withMediationExtras(key: String, value: String): ManagerBuilder

        fun withFramework(name: String, version: String): ManagerBuilder

        fun withUserID(userID: String): ManagerBuilder

        fun initialize(context: Activity): MediationManager

        fun initialize(context: Context): MediationManager

        fun initialize(contextService: ContextService): MediationManager

        fun build(context: Context): MediationManager
    }
}
