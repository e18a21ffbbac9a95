package com.velvovik.mediation.core

/** A loader whose load is posted to the main thread. */
interface MediationAdLoaderUI : MediationAdLoader {
    /**
     * Called on the main thread, so views may be created here.
     */
    fun loadAdUI(request: MediationAdUnitRequest)
}
