/*
 * Sends HTTP calls through the shared client in SdkSettings and decodes their bodies. execute and
 * enqueue put the same language, charset and force-network cache settings on a builder before
 * building it. execute blocks until the response arrives, while enqueue hands the result to an
 * OkHttp Callback. postJson only fills a builder with a JSON POST body, so it must run before
 * execute or enqueue.
 */
package com.velvovik.internal.http

import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.debug
import com.velvovik.mediation.isDebugLogEnabled
import com.velvovik.mediation.api.MediationAdFactory
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.GZIPInputStream
import okhttp3.CacheControl
import okhttp3.Callback
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** The request builder with the SDK's User-Agent header, when one is known. */
internal fun Request.Builder.withUserAgent(): Request.Builder = HttpRequests.withUserAgent(this)

internal object HttpRequests {

    // Consumes the whole body and returns null when there is none. Reading or inflating the body
    // can throw IOException.
    @Throws(IOException::class)
    internal fun readBody(response: Response): String? {
        val logger = SdkSettings

        if (logger.isDebugLogEnabled(2)) {
            debug(
                logger, "Http response ${response.code} from ${response.request.url.host} " +
                        "[${System.currentTimeMillis() - response.sentRequestAtMillis} ms]", 2
            )
        }
        val body = response.body ?: return null
        if (response.header("content-encoding") != "gzip") return body.string()

        var bodyRaw = body.bytes()
        // Inflation runs only when the first two bytes equal the two values checked here.
        // Otherwise the raw bytes are decoded unchanged, even with a gzip header.
        if (bodyRaw.size >= 2 &&
            bodyRaw[0] == 31.toByte() && bodyRaw[1] == 139.toByte()
        ) {
            val tmpBytes = ByteArrayOutputStream()
            tmpBytes.use {
                val gzip = GZIPInputStream(ByteArrayInputStream(bodyRaw))
                gzip.use {
                    val buffer = ByteArray(1024)
                    var n = 0
                    // read returns -1 at the end of the stream, which ends the loop.
                    while (gzip.read(buffer).also { n = it } > 0) {
                        tmpBytes.write(buffer, 0, n)
                    }
                }
            }
            bodyRaw = tmpBytes.toByteArray()
        }
        // Takes the charset from the response Content-Type, or uses UTF-8 when none is named.
        val charset = body.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
        return String(bodyRaw, charset)
    }

    // header replaces any User-Agent already set on the builder. With no known agent, the builder
    // is returned unchanged.
    fun withUserAgent(builder: Request.Builder): Request.Builder {
        SdkSettings.deviceInfo.userAgent?.let {
            builder.header("User-Agent", it)
        }
        return builder
    }

    // Blocks until the response arrives, and the caller must close the returned Response.
    @Throws(IOException::class)
    fun execute(builder: Request.Builder, logger: DebugUnit): Response {
        builder.header("Accept-Language", "en-US")
        builder.header("Accept-Charset", "UTF-8")
        builder.cacheControl(CacheControl.FORCE_NETWORK)
        val request = builder.build()

        if (MediationAdFactory.isDevLogsEnabled())
            debug(logger, "(D) Request: ${request.url}", 2)

        return SdkSettings.httpClient.newCall(request).execute()
    }

    /**
     * When gzip is set the body is gzipped; if compression throws, the plain UTF-8 bytes are
     * sent and no Content-Encoding header is set.
     */
    fun postJson(builder: Request.Builder, body: String, gzip: Boolean) {
        var bytes = body.toByteArray(Charsets.UTF_8)
        if (gzip) try {
            bytes = GzipCompressor.compress(bytes)
            builder.header("Content-Encoding", "gzip")
        } catch (e: Throwable) {
            ErrorLogger.log(e, StringBuilder("GZip body "), SdkSettings, 6)
        }
        builder.header("Content-Type", "application/json; charset=utf-8")
        builder.header("Accept", "application/json")
        // The body carries no media type, so the Content-Type header set above is the one sent.
        // Nothing is sent until the builder reaches execute or enqueue.
        builder.post(bytes.toRequestBody(null))
    }

    /**
     * Same headers as execute, but asynchronous: the result arrives on callback.
     */
    fun enqueue(builder: Request.Builder, callback: Callback, logger: DebugUnit) {
        builder.header("Accept-Language", "en-US")
        builder.header("Accept-Charset", "UTF-8")
        builder.cacheControl(CacheControl.FORCE_NETWORK)
        val request = builder.build()

        if (MediationAdFactory.isDevLogsEnabled())
            debug(logger, "(D) Request: ${request.url}", 2)

        SdkSettings.httpClient.newCall(request).enqueue(callback)
    }
}
