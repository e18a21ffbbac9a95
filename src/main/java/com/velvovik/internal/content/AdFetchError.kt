package com.velvovik.internal.content

import com.cleversolutions.ads.AdError

/**
 * An internal error caught while loading or showing an ad. The cause is kept for the logs.
 */
internal class AdFetchError(
    message: String,
    @JvmField val cause: Throwable
) : AdError(0, "$message: $cause")
