package com.velvovik.mediation.api

import android.util.Log
import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.internal.content.MediationExtras
import com.velvovik.internal.main.MainAdFactory
import com.velvovik.internal.mediation.MediationSdkFactory
import com.velvovik.internal.services.SdkSettings
import com.cleversolutions.ads.android.CAS
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.velvovik.mediation.core.MediationParameters
import com.velvovik.sdk.AdFormat

/**
 * Makes the SDK's requests and extras for bridges that run this SDK inside another mediation.
 */
object MediationAdFactory {

    /** True when the developer ("(D)") logs are written: the log tag CAS.AI_C is enabled for DEBUG. */
    @get:JvmName("devLogsEnabled")
    val isDevLogsEnabled: Boolean
        get() = Log.isLoggable("CAS.AI_C", Log.DEBUG)

    /**
     * A static accessor for Java callers. It reads the log setting on every call, so enabling the
     * tag at run time takes effect at once.
     */
    @JvmStatic
    fun isDevLogsEnabled(): Boolean = isDevLogsEnabled

    /** The SDK's application and current activity. */
    val contextService: ContextService
        get() = SdkSettings.contextService

    /**
     * Named apart so that its JVM name does not clash with the getter of the contextService
     * property.
     */
    @JvmName("contextServiceInstance")
    fun getContextService(): ContextService = contextService

    /**
     * A new request of the format for the current CAS id: the one whose Core unit was selected
     * last, else the last manager built.
     */
    @JvmStatic
    fun buildRequest(format: AdFormat): MediationMutableAdUnitRequest {
        // An empty current id falls back to the last manager's id. It becomes an empty id when no
        // manager exists yet.
        val casId = MainAdFactory.currentCasId.ifEmpty { CAS.manager?.managerID ?: "" }
        return MainAdFactory.createRequest(casId, format)
    }

    /**
     * The request that loads the content of a winning bid into the callback, with the identity
     * and price of the original request.
     */
    @JvmStatic
    fun buildRequest(
        bid: MediationAdBid,
        callback: MediationAdLoadCallback,
        request: MediationAdUnitRequest
    ): MediationAdContentRequest = (request as ContentAdRequest).createContentRequest().also {
        // The cast above throws ClassCastException for a request that is not a ContentAdRequest.
        // The callback set here receives the result of the content load.
        it.setLoadCallback(callback)
    }

    /** Extras of an ad loaded by another mediation: its network, unit label and mediation. */
    @JvmStatic
    fun buildExtras(sourceId: Int, label: String, mediation: String): MediationParameters =
        MediationExtras(null, label, mediation, MediationSdkFactory.getNetwork(sourceId))
}
