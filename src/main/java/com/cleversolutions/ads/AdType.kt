package com.cleversolutions.ads

/** Ad types of the manager API; [toFlag] gives the bit of each in a set of enabled types. */
enum class AdType {
    Banner, Interstitial, Rewarded, Native, AppOpen, None;

    /**
     * Powers of two, so types combine into a set with bitwise or; None adds no bit.
     */
    fun toFlag(): Int = when (this) {
        Banner -> 1
        Interstitial -> 2
        Rewarded -> 4
        Native -> 8
        AppOpen -> 64
        None -> 0
    }
}
