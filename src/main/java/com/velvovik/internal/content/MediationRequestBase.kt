/*
 * The request object is itself the timeout job. When posted on jobHandler and fired, run turns
 * into onFailure with AdError.TIMEOUT, while cancelJob or any onFailure removes the pending
 * callback. Context, privacy, targeting and test mode are read live from SdkSettings. Parameter
 * keys merge the request's own with those of the assigned unit.
 */
package com.velvovik.internal.content

import android.app.Activity
import android.app.Application
import android.os.Handler
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationTargeting
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.MediationAdRequest
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.AdError

/**
 * The base of the SDK's requests to an adapter (ad content, signals, initialization): the CAS id,
 * the unit and the timeout that fails the request.
 */
internal abstract class MediationRequestBase(
    override var casId: String
) : AdRequestBase(null),
    CASJob, MediationAdRequest {

    @JvmField
    var unit: MediationUnitInfo? = null

    /**
     * Start time in wall-clock millis; 0 means not started, and elapsedTime then reports 0.
     */
    var timestamp: Long = 0
    override var jobHandler: Handler? = null

    /**
     * Removing the callback and clearing the handler makes isJobActive false.
     */
    override fun cancelJob() {
        jobHandler?.removeCallbacks(this)
        jobHandler = null
    }

    val elapsedTime: Long
        get() = if (timestamp > 0) System.currentTimeMillis() - timestamp else 0

    /**
     * After logging, the timeout is cancelled so it cannot later fire a second failure for this
     * request.
     */
    override fun onFailure(error: AdError) {
        // Error codes 8 and 10 and fetch errors are logged with level 5, the rest with level 2
        val logLevel: Int = if (error.code == 10
            || error.code == 8
            || error is AdFetchError
        ) 5 else 2

        if (isDebugLogEnabled(logLevel)) {
            debug("Failed: $error [$elapsedTime ms]", logLevel)
        }

        cancelJob()
    }

    /**
     * The handler is cleared first because the callback has already run; final keeps timeout
     * handling the same in every subclass.
     */
    final override fun run() {
        jobHandler = null
        onFailure(AdError.TIMEOUT)
    }

    override val unitLabel: String
        get() = unit?.label ?: ""

    /**
     * A new HashSet is built only when a unit is set, leaving the parent's set untouched; without
     * a unit the parent's set is returned as is.
     */
    override val parameterKeys: Set<Any?>
        get() {
            val local = super.parameterKeys
            val unitParams = unit?.parameterKeys

            return if (unitParams != null) {
                HashSet<Any?>(local).apply {
                    addAll(unitParams)
                }
            } else {
                local
            }
        }

    override val context: Application
        get() = SdkSettings.contextService.application

    override val contextService: ContextService
        get() = SdkSettings.contextService

    override val uiContext: Activity?
        get() = SdkSettings.contextService.activityOrNull

    /**
     * With no current activity, this reports failure with code 13 and returns null, so callers
     * must stop on null.
     */
    override fun requireUIContext(): Activity? {
        val currentActivity = uiContext
        return if (currentActivity != null) {
            currentActivity
        } else {
            onFailure(AdError(13))
            null
        }
    }

    override val isTestRequest: Boolean
        get() = SdkSettings.isTestMode

    override val isJobActive: Boolean
        get() = jobHandler != null

    override val privacy: MediationUserPrivacy
        get() = SdkSettings.consentSettings

    override val targeting: MediationTargeting
        get() = SdkSettings.targeting
}
