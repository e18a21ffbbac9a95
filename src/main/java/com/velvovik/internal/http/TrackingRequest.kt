/*
 * Fires a tracking URL asynchronously through HttpRequests.enqueue and receives the outcome as its
 * own Callback. run sends the stored builder once and clears it. A network failure restores the
 * builder from the failed call and reposts this same instance through CASHandler after retryDelay,
 * so the same object sends again.
 */
package com.velvovik.internal.http

import android.util.Log
import com.velvovik.internal.StringUtils
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.debug
import com.velvovik.mediation.api.MediationTrackingURLCallback
import com.velvovik.sdk.base.CASHandler
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

internal class TrackingRequest : Runnable, Callback {

    private var requestBuilder: Request.Builder?
    private val logger: DebugUnit
    /**
     * 0 turns retries off, and the URL constructor starts at 2000.
     */
    private var retryDelay: Int
    private val trackingCallback: MediationTrackingURLCallback?

    internal constructor(
        url: String,
        trackingCallback: MediationTrackingURLCallback?
    ) {
        requestBuilder = HttpRequests.withUserAgent(Request.Builder().url(url))
        logger = SdkSettings
        retryDelay = 2000
        this.trackingCallback = trackingCallback
    }

    internal constructor(
        requestBuilder: Request.Builder?,
        logger: DebugUnit,
        retryDelay: Int
    ) {
        this.requestBuilder = requestBuilder
        this.logger = logger
        this.retryDelay = retryDelay
        trackingCallback = null
    }

    internal constructor(
        requestBuilder: Request.Builder?,
        logger: DebugUnit
    ) {
        this.requestBuilder = requestBuilder
        this.logger = logger
        retryDelay = 0
        trackingCallback = null
    }

    override fun onFailure(call: Call, e: IOException) {
        val url = call.request().url

        debug(
            logger,
            StringUtils.withTrailing("Http response error from ${url.host}", ' ')
                .append(Log.getStackTraceString(e))
                .toString(),
            Log.VERBOSE
        )

        // Starting from 2000, the delays run 2000, 8000, 32000 and 128000. The next value, 512000,
        // is out of range, so the fifth failure stops retrying.
        if (retryDelay in 1..150000) {
            requestBuilder = call.request().newBuilder()
            CASHandler.post(retryDelay, this)
            // Each next retry waits four times longer.
            retryDelay *= 4
        } else {
            trackingCallback?.onTrackingURLSuccess(url.toString())
        }
    }

    override fun onResponse(call: Call, response: Response) {
        val url = call.request().url

        debug(
            logger,
            "Http response ${response.code} from ${url.host}",
            Log.VERBOSE
        )
        // Only the status is used, so the body is closed unread to release the connection.
        response.body?.close()

        trackingCallback?.onTrackingURLSuccess(url.toString())
    }

    override fun run() {
        val builder = requestBuilder
        if (builder != null) {
            // Cleared so that a second run without a pending retry sends nothing.
            requestBuilder = null
            HttpRequests.enqueue(builder, this, logger)
        }
    }
}
