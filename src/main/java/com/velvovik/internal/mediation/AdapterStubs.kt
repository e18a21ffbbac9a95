package com.velvovik.internal.mediation

import com.velvovik.mediation.core.MediationAdapterBase

/**
 * notSupported is the NullAdapter object itself, so identity checks against NullAdapter hold for
 * it.
 */
internal object AdapterStubs {

    /** The adapter of a source that the build does not support. */
    @JvmField
    val notSupported: MediationAdapterBase = NullAdapter
}
