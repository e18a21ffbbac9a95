package com.velvovik.internal.content

import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.mediation.debug
import com.cleversolutions.ads.AdError
import java.lang.ref.WeakReference

/**
 * One load slot of a main adapter. The format's loader serves one request at a time, so a content
 * that asks while another request of the slot still waits for its result is queued, and started
 * when update reports that result.
 */
internal class LoadResultHolder {

    /**
     * The request holding the slot, or null while the slot is free.
     */
    private var active: ContentAdRequest? = null
    /**
     * Weak references, so a queued content that is released meanwhile is dropped by update instead
     * of being kept alive or started.
     */
    private val waiting = ArrayList<WeakReference<AdContent>>()

    fun load(content: AdContent, adapter: MainAdAdapter) {
        val request = content.request
        synchronized(waiting) {
            val running = active
            // A request whose load callback is gone has already finished, so it frees the slot.
            if (running != null && running !== request && running.getLoadCallback() != null) {
                debug(content, "Wait for the load in progress of the same format", 3)
                waiting.add(WeakReference(content))
                return
            }
            active = request
        }
        // Set before loading, so the request can report its result back through update.
        request.result = this
        // Started outside the lock, so a load that reports at once can enter update while the slot
        // already names this request.
        request.loadAd(content)
    }

    /**
     * The request reports its result (error null on success, both null when the result is lost);
     * the next queued content still alive takes the slot.
     */
    fun update(request: ContentAdRequest, error: AdError?, content: AdContent?) {
        val next: AdContent = synchronized(waiting) {
            // A report from a request that does not hold the slot changes nothing, and a second
            // report of the same request is ignored.
            if (active !== request) return
            active = null
            var found: AdContent? = null
            // Collected entries are discarded until a live content is found or the queue is empty.
            while (found == null && waiting.isNotEmpty()) {
                found = waiting.removeAt(0).get()
            }
            found?.also { active = it.request } ?: return
        }
        next.request.result = this
        next.request.loadAd(next)
    }
}
