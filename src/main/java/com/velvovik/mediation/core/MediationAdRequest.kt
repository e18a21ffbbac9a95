package com.velvovik.mediation.core

import android.app.Activity
import android.content.Context
import com.cleversolutions.ads.AdError
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.MediationTargeting
import com.velvovik.mediation.MediationUserPrivacy

/** A request given to an adapter: its settings, context and privacy, and its failure report. */
interface MediationAdRequest : DebugUnit {
    val casId: String

    val unitLabel: String

    /**
     * Keys of the unit's settings; read their values with getParameter.
     */
    val parameterKeys: Set<Any?>

    val context: Context

    val contextService: ContextService

    /**
     * Null when no activity is current. Use requireUIContext to report that case as a failure.
     */
    val uiContext: Activity?

    val isTestRequest: Boolean

    val privacy: MediationUserPrivacy

    val targeting: MediationTargeting

    /** The current activity; without one, reports error 13 through [onFailure] and gives null. */
    fun requireUIContext(): Activity?

    fun onFailure(error: AdError)

    /**
     * The raw setting value; use the typed getters for a string or a number.
     */
    fun getParameter(key: String): Any?

    fun getStrParameter(key: String): String?

    fun getIntParameter(key: String, def: Int): Int
}
