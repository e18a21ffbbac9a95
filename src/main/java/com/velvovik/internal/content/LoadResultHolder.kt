package com.velvovik.internal.content

import android.util.Log
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.mediation.debug
import com.cleversolutions.ads.AdError

/**
 * One load slot of a Main adapter (slot 0 for the view formats, the format value otherwise). The
 * loaders of a slot serve one request at a time, so a content that asks while another loads
 * waits, and starts when the result of the load in progress arrives.
 */
internal class LoadResultHolder {

    private var active: AdContent? = null
    private val waiting = ArrayDeque<AdContent>()

    /** The last result of the slot: null after a success. */
    @JvmField
    var lastError: AdError? = null

    fun load(content: AdContent, adapter: MainAdAdapter) {
        synchronized(this) {
            val current = active
            if (current != null && current !== content) {
                if (!waiting.contains(content)) waiting.addLast(content)
                debug(content, "Waits for the ${current.request.format.label} load in progress", Log.VERBOSE)
                return
            }
            active = content
        }
        debug(content, "Load through ${adapter.logTag}", Log.VERBOSE)
        content.request.initAndLoadAd(content)
    }

    /**
     * The load of the request ended: with an error, with null after a success, or with no
     * content when its callback was lost. The next waiting content starts.
     */
    fun update(request: ContentAdRequest, error: AdError?, content: AdContent?) {
        val next = synchronized(this) {
            val current = active
            if (current != null && current !== content && current.request !== request) return
            lastError = error
            waiting.removeFirstOrNull().also { active = it }
        } ?: return
        next.request.initAndLoadAd(next)
    }
}
