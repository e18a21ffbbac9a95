/*
 * Turns an Ogury error code into the mediation layer's AdError by exact code match.
 */
package com.velvovik.adapters.ogury

import com.cleversolutions.ads.AdError
import com.ogury.core.OguryError

/**
 * Maps Ogury SDK error codes to CAS ad errors.
 */
internal fun OguryError.toAdError(): AdError {
    // Codes in one branch share a result, so 2101, 2102 and 2103 all give AdError(2, message).
    // Some branches use named constants or leave out the message, and any unlisted code becomes
    // AdError(0, message).
    return when (code) {
        1000, 2100 -> AdError(10, message)
        2201 -> AdError.NO_FILL
        2101, 2102, 2103 -> AdError(2, message)
        2000, 2001, 3000 -> AdError(7, message)
        2002, 3002 -> AdError.NO_CONNECTION
        3200 -> AdError.EXPIRED
        3201 -> AdError.NOT_READY
        3202 -> AdError(13)
        3203 -> AdError(12)
        else -> AdError(0, message)
    }
}
