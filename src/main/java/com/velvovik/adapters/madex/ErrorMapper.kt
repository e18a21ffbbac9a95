package com.velvovik.adapters.madex

import android.util.Log
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.debug
import com.cleversolutions.ads.AdError
import dortanex.tech.unfiled.AdException

/**
 * Maps Madex SDK errors (1 internal, 3 timeout, 4 no content, 6 invalid configuration) to CAS ad
 * errors.
 */
internal object ErrorMapper {

    /**
     * Logged at WARN only; the SDK's error is written as JSON, and a missing error prints as null.
     */
    fun logInitError(request: MediationInitAdRequest, error: AdException?) {
        request.debug("Madex init failed: ${error?.toJSONString()}", Log.WARN)
    }

    /** Any other code, and a missing error, is an internal error with the SDK's message. */
    fun toAdError(error: AdException?): AdError = when (error?.code) {
        4 -> AdError.NO_FILL
        3 -> AdError.TIMEOUT
        // Madex code 6 (invalid configuration) becomes CAS code 10. Here error cannot be null,
        // because its code matched.
        6 -> AdError(10, error.message)
        else -> AdError(0, error?.message)
    }
}
