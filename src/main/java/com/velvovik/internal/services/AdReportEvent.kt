/*
 * Builds a JSON object of code, format label, source id and label, and adds the error fields only
 * when an error is given. The companion send is shared with AdUnitFailureReport and does the
 * lookup, logging and posting for both.
 */
package com.velvovik.internal.services

import android.util.Log
import com.velvovik.internal.JsonWriter
import com.velvovik.internal.http.HttpRequests
import com.velvovik.internal.http.withUserAgent
import com.velvovik.internal.main.MainAdFactory
import com.velvovik.mediation.debug
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError
import okhttp3.Request

/**
 * A problem with a shown or loaded ad (codes: 16 render failed, 32 revenue fell, 64 revenue
 * undisclosed, 128 show failed), sent to the report endpoint of the CAS id's configuration
 * ("report_url"); without one it is only logged.
 */
internal class AdReportEvent(
    private val code: Int,
    private val casId: String,
    private val error: AdError?,
    private val format: AdFormat,
    private val sourceId: Int,
    private val label: String?
) : Runnable {

    override fun run() {
        val json = JsonWriter().beginBracket(3, "{")
            .name("code").value(code)
            .name("format").value(format.label)
            .name("source").value(sourceId)
            .name("label").value(label)
        // With a null error the error_code and error keys are left out entirely rather than
        // written empty.
        if (error != null) json.name("error_code").value(error.code).name("error").value(error.message)
        send(casId, json.endBracket(3, 5, "}").builder.toString())
    }

    companion object {

        fun send(casId: String, body: String) {
            // The body is logged before the URL lookup, so it shows in the log even when nothing
            // is sent.
            debug(SdkSettings, "Report: $body", Log.DEBUG)
            // No adapter for the CAS id, no config, or no report_url parameter all give null,
            // which ends the send like an empty URL.
            val url = MainAdFactory.findAdapter(casId)?.services?.config
                ?.getParameter("report_url")?.toString()
            if (url.isNullOrEmpty()) return
            try {
                val builder = Request.Builder().url(url).withUserAgent()
                HttpRequests.postJson(builder, body, true)
                // postJson puts the body on the builder first; the response is closed without
                // being read.
                HttpRequests.execute(builder, SdkSettings).close()
            } catch (e: Throwable) {
                debug(SdkSettings, "Report failed: $e", Log.WARN)
            }
        }
    }
}
