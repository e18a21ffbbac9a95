package com.velvovik.mediation

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.velvovik.mediation.api.MediationInternalEventUnit

/** The units of a manager and their changes, for the test suite. */
interface MediationInternalEvents {
    /**
     * A fun interface, so Kotlin callers can pass a lambda.
     */
    fun interface Handler {
        /** Event 1: a bidding unit changed; 2: a waterfall unit changed. */
        fun onEvent(unit: MediationInternalEventUnit, event: Int)
    }

    /**
     * The result may be null, so callers must check it.
     */
    fun getData(adType: AdType, bidding: Boolean, size: AdSize?): List<MediationInternalEventUnit>?

    fun setHandler(handler: Handler?, adType: AdType, size: AdSize?)
}
