package com.velvovik.mediation

import com.velvovik.mediation.core.MediationBannerAd

/**
 * A banner of the obsolete adapter API. Its view is reused: before a new load the agent is
 * deactivated and its impression closed instead of being destroyed.
 */
abstract class MediationBannerAgent : MediationAgent(), MediationBannerAd {
    @Volatile
    private var active = false

    /**
     * Overrides should call super, so the flag keeps following activation.
     */
    open fun setActiveAd(active: Boolean) {
        this.active = active
    }

    /** The impression of the shown view is over. */
    open fun impressionComplete() {
    }
}
