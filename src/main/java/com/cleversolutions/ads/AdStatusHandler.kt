package com.cleversolutions.ads

/** Information about a shown ad impression. */
interface AdStatusHandler {
    val adType: AdType

    /** Name of the network that served the ad. */
    val network: String

    /** eCPM of the impression in USD. */
    val cpm: Double

    /** 0 floor price, 1 bid price, 2 undisclosed. */
    val priceAccuracy: Int

    /**
     * Both identifiers may be null; check before use.
     */
    val identifier: String?

    val creativeIdentifier: String?

    val versionInfo: String

    val impressionDepth: Int

    val lifetimeRevenue: Double
}
