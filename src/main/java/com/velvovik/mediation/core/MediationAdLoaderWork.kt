package com.velvovik.mediation.core

/** A loader whose load runs on the load thread (the main thread or the I/O pool). */
interface MediationAdLoaderWork : MediationAdLoader {
    /**
     * May run off the main thread. Post any view work to the main thread.
     */
    fun loadAd(request: MediationAdUnitRequest)
}
