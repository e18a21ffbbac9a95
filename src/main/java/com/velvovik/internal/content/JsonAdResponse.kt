/*
 * Builds an AdInfo from a JSON object string, reading source, sourceCode, formatCode, unit,
 * creative, cpm and precision once in the constructor. Missing keys fall back to org.json
 * defaults: empty strings, 0, a cpm of 0.0, and BANNER for any unknown format code. Malformed JSON
 * makes JSONObject throw.
 */
package com.velvovik.internal.content

import com.velvovik.sdk.AdFormat
import org.json.JSONObject

internal class JsonAdResponse(json: String) : AdInfo {
    @JvmField
    val source: String

    @JvmField
    val sourceCode: Int

    override val format: AdFormat

    @JvmField
    val unitId: String?

    override val creativeId: String?

    override val cpm: Double

    override val priority: Int
        get() = sourceCode

    override val revenuePrecision: Int

    override val sourceUnitId: String? get() = unitId

    override val unitLabel: String? get() = null

    override val networkName: String get() = "custom"

    override val sourceLabel: String get() = source

    override val originalCpm: Double get() = cpm


    init {
        val boardJson = JSONObject(json)

        source = boardJson.optString("source")
        sourceCode = boardJson.optInt("sourceCode")

        format = when (boardJson.optInt("formatCode")) {
            0 -> AdFormat.BANNER
            1 -> AdFormat.INTERSTITIAL
            2 -> AdFormat.REWARDED
            3 -> AdFormat.APP_OPEN
            4 -> AdFormat.NATIVE
            5 -> AdFormat.MEDIUM_RECTANGLE
            6 -> AdFormat.INLINE_BANNER
            else -> AdFormat.BANNER
        }
        // optString gives an empty string, not null, when unit is absent.
        unitId = boardJson.optString("unit")
        // A creative of any JSON type is kept as its string form.
        creativeId = boardJson.opt("creative")?.toString()
        cpm = boardJson.optDouble("cpm", 0.0)
        revenuePrecision = boardJson.optInt("precision", 0)
    }
}
