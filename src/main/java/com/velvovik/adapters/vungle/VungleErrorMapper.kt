/*
 * Converts an SDK VungleError into the mediation AdError by its numeric code: grouped codes become
 * shared AdError constants, one listed set keeps the SDK message under code 10, and any other code
 * becomes code 0 with that message.
 */
package com.velvovik.adapters.vungle

import com.cleversolutions.ads.AdError
import com.vungle.ads.VungleError

internal fun VungleError.toAdError(): AdError {
    return when (code) {
        2,
        201,
        207,
        222,
        500,
        30001
            -> AdError(10, errorMessage)

        6
            -> AdError.NOT_INITIALIZED

        210
            -> AdError.NOT_READY

        212,
        10001,
        10002
            -> AdError.NO_FILL

        217 ->
            AdError.TIMEOUT

        304,
        307
            -> AdError.EXPIRED

        else -> AdError(0, errorMessage)
    }
}
