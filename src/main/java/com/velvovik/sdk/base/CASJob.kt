package com.velvovik.sdk.base

import android.os.Handler

/** A task posted through [CASHandler] that can be cancelled while it waits. */
interface CASJob : Runnable {
    /** The handler the job waits on; null when the job is not scheduled. */
    var jobHandler: Handler?

    val isJobActive: Boolean

    fun cancelJob()
}
