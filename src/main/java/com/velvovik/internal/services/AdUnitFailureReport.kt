/*
 * Builds the same JSON shape as AdReportEvent, but the reason goes in code and the error fields
 * are always present, then posts it through AdReportEvent.send.
 */
package com.velvovik.internal.services

import com.velvovik.internal.JsonWriter
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError

/**
 * A unit of the configuration that failed (reasons: 4 configuration error, 8 bid response
 * failure, 16 fetch error), sent like AdReportEvent.
 */
internal class AdUnitFailureReport(
    private val reason: Int,
    private val casId: String,
    private val format: AdFormat,
    private val unit: MediationUnitInfo,
    private val error: AdError
) : Runnable {

    override fun run() {
        val json = JsonWriter().beginBracket(3, "{")
            .name("code").value(reason)
            .name("format").value(format.label)
            .name("source").value(unit.source.serverId)
            .name("label").value(unit.label)
            .name("error_code").value(error.code)
            .name("error").value(error.message)
            .endBracket(3, 5, "}")
        AdReportEvent.send(casId, json.builder.toString())
    }
}
