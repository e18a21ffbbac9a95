/*
 * Describes one loaded ad's price, format and source; revenue is by default the CPM spread over
 * one impression.
 */
package com.velvovik.internal.content

import com.velvovik.sdk.AdFormat

interface AdInfo {

    /**
     * A CPM of 2.5 gives a revenue of 0.0025.
     */
    val revenue: Double
        get() = cpm / 1000.0

    val priority: Int

    val revenuePrecision: Int

    val format: AdFormat

    val cpm: Double

    val networkName: String?

    val unitLabel: String?

    val sourceUnitId: String?

    val creativeId: String?

    val sourceLabel: String

    val originalCpm: Double
}
