package com.velvovik.mediation.core

/** A fullscreen request that selects the adapter's AppOpen load. */
interface MediationAppOpenAdRequest : MediationScreenAdRequest
