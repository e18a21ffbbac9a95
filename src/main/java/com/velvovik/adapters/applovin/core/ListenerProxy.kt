package com.velvovik.adapters.applovin.core

import com.velvovik.mediation.api.MediationAdListener
import java.lang.ref.WeakReference

/**
 * The listener of a CAS ad served inside MAX; once the ad is rendered, its events also go to the
 * listener attached here.
 */
internal interface ListenerProxy : MediationAdListener {
    /**
     * Held weakly, so attaching does not keep the listener alive.
     */
    fun attachListener(listener: WeakReference<MediationAdListener>)
}
