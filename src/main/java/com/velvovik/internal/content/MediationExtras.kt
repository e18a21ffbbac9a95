package com.velvovik.internal.content

import com.velvovik.internal.mediation.MediationNetwork
import com.velvovik.mediation.core.MediationParameters

/**
 * The extras a loaded ad carries: the request's settings, the unit label, the network tag and the
 * source that loaded it.
 */
internal class MediationExtras(
    params: Map<String, Any?>?,
    @JvmField val label: String,
    @JvmField val network: String?,
    @JvmField val source: MediationNetwork
) : MediationParameters {

    /**
     * A copy, so later changes to the caller's map do not reach these extras; a null map gives
     * empty extras.
     */
    private val params = HashMap<String, Any?>(params ?: emptyMap())

    override fun getParameter(key: String): Any? = synchronized(params) { params[key] }

    override fun setParameter(key: String, value: Any?) {
        synchronized(params) {
            // Null removes the key, so a null value and a missing key read the same.
            if (value == null) params.remove(key) else params[key] = value
        }
    }
}
