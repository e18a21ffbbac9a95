package com.velvovik.mediation.core

/** A fullscreen request that selects the adapter's Rewarded load. */
interface MediationRewardedAdRequest : MediationScreenAdRequest
