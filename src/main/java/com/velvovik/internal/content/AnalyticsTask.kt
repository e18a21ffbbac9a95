package com.velvovik.internal.content

import android.util.Log
import com.velvovik.internal.JsonWriter
import com.velvovik.internal.http.HttpRequests
import com.velvovik.internal.http.withUserAgent
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.debug
import com.velvovik.sdk.AdFormat
import okhttp3.Request

/**
 * One analytics event of a CAS id, handed out per event code (1 load failed, 2 impression,
 * 4 click, 5 reward, 7 show requested, 8 show failed, 9 shown). The caller writes its own fields
 * into params and binds a format, an impression or a request; CASHandler.work then runs the task,
 * which posts the event as one JSON object to the events URL.
 */
internal class AnalyticsTask(
    @JvmField val code: Int,
    @JvmField val casId: String,
    private val url: String
) : Runnable, DebugUnit {

    override val logTag: String
        get() = "Event $code"

    @JvmField
    val params: JsonWriter = JsonWriter().beginBracket(3, "{")
        .name("event").value(code)
        .name("cas_id").value(casId)
        .name("time").value(System.currentTimeMillis())

    fun bindFormat(format: AdFormat) {
        params.name("format").value(format.label)
    }

    /**
     * Writes what the impression knows about the ad: its network, unit and revenue.
     */
    fun bindImpression(impression: AdImpression, request: ContentAdRequest?) {
        bindFormat(impression.format)
        params.name("network").value(impression.network)
        params.name("source_id").value(impression.sourceId)
        params.name("unit").value(impression.sourceUnitId)
        params.name("label").value(impression.label)
        params.name("cpm").value(impression.cpm)
        params.name("precision").value(impression.revenuePrecision)
        params.name("creative").value(impression.creativeId)
        if (request != null) attachRequest(request)
    }

    fun attachRequest(request: ContentAdRequest) {
        params.name("request_unit").value(request.unitId)
        params.name("floor").value(request.floor)
    }

    override fun run() {
        val body = params.endBracket(3, 5, "}").builder.toString()
        try {
            val builder = Request.Builder().url(url).withUserAgent()
            HttpRequests.postJson(builder, body, true)
            HttpRequests.execute2(builder, this).use { response ->
                if (!response.isSuccessful) debug("Rejected with code ${response.code}", Log.WARN)
            }
        } catch (e: Throwable) {
            debug("Send failed: $e", Log.WARN)
        }
    }
}
