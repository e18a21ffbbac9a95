package com.cleversolutions.ads

/** Load results of the manager's fullscreen ads, registered on MediationManager.onAdLoadEvent. */
interface AdLoadCallback {
    /**
     * One listener gets the loads of every fullscreen type; type tells them apart.
     */
    fun onAdLoaded(type: AdType)

    fun onAdFailedToLoad(type: AdType, error: String?)
}
