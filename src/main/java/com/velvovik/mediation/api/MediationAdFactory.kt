package com.velvovik.mediation.api

import android.util.Log
import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.internal.content.MediationExtras
import com.velvovik.internal.mediation.MediationSdkFactory
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.velvovik.mediation.core.MediationParameters
import com.velvovik.sdk.AdFormat

/**
 * Makes the SDK's requests and extras for bridges that run this SDK inside another mediation.
 * The start issue joins the members marked so to the internal factories.
 */
object MediationAdFactory {

    /** True when the developer ("(D)") logs are written: the log tag CAS.AI_C is enabled for DEBUG. */
    @get:JvmName("devLogsEnabled")
    val isDevLogsEnabled: Boolean
        get() = Log.isLoggable("CAS.AI_C", Log.DEBUG)

    @JvmStatic
    fun isDevLogsEnabled(): Boolean = isDevLogsEnabled

    /** Joined by the start issue to SdkSettings.contextService. */
    val contextService: ContextService
        get() = TODO("joined by the start issue")

    @JvmName("contextServiceInstance")
    fun getContextService(): ContextService = contextService

    /** A new request of the format for the current CAS id; joined by the start issue. */
    @JvmStatic
    fun buildRequest(format: AdFormat): MediationMutableAdUnitRequest =
        TODO("joined by the start issue")

    /**
     * The request that loads the content of a winning bid into the callback, with the identity
     * and price of the original request; joined by the start issue.
     */
    @JvmStatic
    fun buildRequest(
        bid: MediationAdBid,
        callback: MediationAdLoadCallback,
        request: MediationAdUnitRequest
    ): MediationAdContentRequest = (request as ContentAdRequest).createNativeContent().also {
        it.setLoadCallback(callback)
    }

    /** Extras of an ad loaded by another mediation, for the network of the source id. */
    @JvmStatic
    fun buildExtras(sourceId: Int, label: String, mediation: String): MediationParameters =
        MediationExtras(null, label, mediation, MediationSdkFactory.getAdapter(sourceId))
}
