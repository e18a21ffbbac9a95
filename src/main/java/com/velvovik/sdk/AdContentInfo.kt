package com.velvovik.sdk

/** Information about a loaded or shown ad. */
interface AdContentInfo {
    val format: AdFormat

    /** Name of the network that served the ad. */
    val sourceName: String

    /** Id of the network that served the ad. */
    val sourceId: Int

    val sourceUnitId: String?

    val creativeId: String?

    /** Revenue of the impression in USD (eCPM / 1000). */
    val revenue: Double

    val revenuePrecision: Int

    val impressionDepth: Int

    /** Revenue of every impression so far, in USD. */
    val revenueTotal: Double
}
