package com.velvovik.internal.main

import android.util.Log
import com.velvovik.internal.JsonWriter
import com.velvovik.internal.content.AdImpression
import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.internal.http.HttpRequests
import com.velvovik.internal.http.withUserAgent
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.debug
import com.velvovik.sdk.AdFormat
import okhttp3.Request

/**
 * One analytics event, posted as a JSON object to the events URL of the configuration. Codes:
 * 1 load failed, 2 impression, 3 CPM updated, 4 click, 5 reward, 7 show requested, 8 show
 * failed, 9 shown, 17 bid request, 18 bid loaded, 19 bid won, 20 loss notice. Callers add their
 * fields to [writer] before the task runs.
 */
internal class AnalyticsTask(
    @JvmField val code: Int,
    @JvmField val casId: String,
    private val url: String
) : Runnable {

    /**
     * Left open so callers can add fields; run closes the object and sends it.
     */
    @JvmField
    val writer = JsonWriter().beginBracket(3, "{")

    init {
        writer.name("event").value(code).name("cas_id").value(casId)
            .name("time").value(System.currentTimeMillis())
    }

    fun setFormat(format: AdFormat) {
        writer.name("format").value(format.label)
    }

    fun attach(impression: AdImpression, unitLabel: String?) {
        setFormat(impression.format)
        writer.name("source").value(impression.source.serverId)
            .name("label").value(unitLabel ?: impression.label)
            .name("cpm").value(impression.costPerMille)
    }

    fun attachRequest(request: ContentAdRequest) {
        setFormat(request.format)
        writer.name("label").value(request.unitLabel).name("floor").value(request.floor)
    }

    override fun run() {
        val body = writer.endBracket(3, 5, "}").builder.toString()
        debug(SdkSettings, "Event: $body", Log.VERBOSE)
        try {
            val builder = Request.Builder().url(url).withUserAgent()
            HttpRequests.postJson(builder, body, true)
            // The response is closed at once; its body is never read.
            HttpRequests.execute(builder, SdkSettings).close()
        } catch (e: Throwable) {
            debug(SdkSettings, "Event $code not sent: $e", Log.WARN)
        }
    }
}
