package com.velvovik.internal.bidding.source

/** The publisher id of the last Kidoz or Prado endpoint built, written into the app object. */
internal object PublisherIds {
    /**
     * Volatile, so a value written on one thread is seen by readers on other threads.
     */
    @Volatile
    @JvmField
    var publisherId: String? = null
}
