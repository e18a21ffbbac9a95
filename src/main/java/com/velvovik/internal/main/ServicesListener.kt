package com.velvovik.internal.main

/** Told when the services of a CAS id are ready: its configuration is loaded and applied. */
internal interface ServicesListener {
    /**
     * Each call brings a new CasServices, which supersedes any given before.
     */
    fun onServicesReady(services: CasServices)
}
