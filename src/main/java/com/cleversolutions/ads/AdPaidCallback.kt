package com.cleversolutions.ads

/** An [AdCallback] that is also told the revenue of each impression. */
interface AdPaidCallback : AdCallback {
    /**
     * No default body, unlike the AdCallback methods, so every implementer provides it.
     */
    fun onAdRevenuePaid(ad: AdStatusHandler)
}
