/*
 * A single-method callback that is handed an HttpResponse.
 */
package com.velvovik.internal.http

internal interface HttpResponseListener {
    fun onReceiveHttpResponse(response: HttpResponse)
}
