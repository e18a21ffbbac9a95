package com.velvovik.mediation.core

/** A fullscreen request that selects the adapter's Interstitial load. */
interface MediationInterstitialAdRequest : MediationScreenAdRequest
