/*
 * Runs an HTTP request on whichever thread executes it. It then posts a second RequestExecutor
 * through CASHandler, which carries the HttpResponse and delivers it to the listener. The request
 * constructor starts the network phase, and the result constructor is used only for that delivery
 * phase. A failure reaches the listener as an HttpResponse holding the exception, or is logged
 * when there is no listener.
 */
package com.velvovik.internal.http

import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.StringUtils
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASHandler
import okhttp3.CacheControl
import okhttp3.Request

internal class RequestExecutor : Runnable {

    private var requestBuilder: Request.Builder? = null
    private val listener: HttpResponseListener?
    private val result: HttpResponse?

    constructor(listener: HttpResponseListener?, result: HttpResponse?) {
        this.listener = listener
        this.result = result
    }

    constructor(requestBuilder: Request.Builder, listener: HttpResponseListener?) {
        this.requestBuilder = requestBuilder
        this.listener = listener
        result = null
    }

    override fun run() {
        val result = result
        if (result != null) {
            listener?.onReceiveHttpResponse(result)
            return
        }

        val builder = requestBuilder
        if (builder != null) {
            // The builder is cleared before sending, so running the same instance again sends
            // nothing.
            requestBuilder = null
            builder.header("Accept-Language", "en-US")
            builder.cacheControl(CacheControl.FORCE_NETWORK)
            var request = builder.build()
            // JSON headers go only on requests with a body. The request has to be rebuilt because
            // it is already built.
            if (request.body != null) request = request.newBuilder().apply {
                header("Content-Type", "application/json; charset=utf-8")
                header("Accept", "application/json")
            }.build()

            if (MediationAdFactory.isDevLogsEnabled())
                debug(SdkSettings, "(D) Request: ${request.url}", 2)

            // Stays 0 if the call throws before any response, so the error response then carries
            // code 0.
            var code = 0
            try {

                SdkSettings.httpClient.newCall(request).execute().use {
                    code = it.code
                    debug(
                        SdkSettings,
                        "Http response $code from ${request.url.host}",
                        2
                    )

                    // Bytes are read inside use, before the response closes. 204 and 304 get an
                    // empty array without reading the body, and other codes may give null when the
                    // response has no body.
                    listener?.let { listener ->
                        val body = if (code == 204 || code == 304) byteArrayOf()
                        else it.body?.bytes()
                        CASHandler.post(
                            RequestExecutor(listener, HttpResponse(code, body, null, 0))
                        )
                    }
                }
            } catch (e: Throwable) {
                // Also reached when reading the body throws, in which case code already holds the
                // response status.
                if (listener != null) {
                    CASHandler.post(RequestExecutor(listener, HttpResponse(code, null, e, 0)))
                } else {
                    ErrorLogger.log(
                        e,
                        StringUtils.withTrailing("Http response error from ${request.url.host}", ' '),
                        SdkSettings,
                        2
                    )
                }
            }
        }
    }
}
