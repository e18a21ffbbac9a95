package com.velvovik.adapters.ysonetwork

import com.cleversolutions.ads.AdError
import com.ysocorp.ysonetwork.enums.YNEnumActionError

/**
 * The SDK error of a failed Yso load: no fill, an unknown unit (a configuration error) or an SDK
 * that was not initialized; anything else is an internal error with the network's name for it.
 */
internal fun casErrorFromYso(error: YNEnumActionError): AdError = when (error) {
    YNEnumActionError.NoFill -> AdError.NO_FILL
    // Reported with CAS code 10, the code the Madex mapper also uses for invalid configuration.
    YNEnumActionError.InvalidUnit -> AdError(10, "Invalid unit id")
    YNEnumActionError.NotInitialized -> AdError.NOT_INITIALIZED
    else -> AdError(0, error.name)
}
