package com.cleversolutions.ads

/** Callbacks of one fullscreen ad show. */
interface AdCallback {
    /**
     * Every callback defaults to doing nothing; implementers override only what they need.
     */
    fun onShown(ad: AdStatusHandler) {}

    fun onShowFailed(message: String) {}

    fun onClicked() {}

    /** The user earned the reward of a rewarded ad. */
    fun onComplete() {}

    fun onClosed() {}
}
