package com.velvovik.adapters.ogury

import com.velvovik.mediation.core.MediationAdSignalRequest
import com.cleversolutions.ads.AdError
import com.ogury.ad.OguryBidTokenListener
import com.ogury.core.OguryError

/**
 * Bridges Ogury bid token generation to a mediation signal request. A generated token is passed on
 * unchanged as the success value, and a failure is turned into an ad error and reported as the
 * request's failure.
 */
class OgurySignalListener(private val request: MediationAdSignalRequest) : OguryBidTokenListener {

    override fun onBidTokenGenerated(bidToken: String) {
        request.onSuccess(bidToken)
    }

    override fun onBidTokenGenerationFailed(error: OguryError) {
        // Maps Ogury bid token error codes to CAS error codes
        val adError = when (error.code) {
            // Only 4000 maps to a named constant. 4001 and 4100 keep the SDK message with numeric
            // codes, and any other code falls back to code 0 with the message.
            4000 -> AdError.NOT_INITIALIZED
            4001 -> AdError(7, error.message)
            4100 -> AdError(10, error.message)
            else -> AdError(0, error.message)
        }
        request.onFailure(adError)
    }
}
