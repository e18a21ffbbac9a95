package com.velvovik.sdk.nativead

import android.content.Context
import com.velvovik.internal.content.nativead.NativeAdLoader

/**
 * Loads native ads of a CAS id: each loaded ad and each load error goes to the callback. Keep the
 * loader while it loads; the SDK holds it only weakly.
 */
class CASNativeLoader(context: Context, casId: String, callback: NativeAdContentCallback) {
    private val loader = NativeAdLoader(context, casId, callback)

    /** Loads [count] ads one after another. */
    fun loadAds(count: Int) {
        loader.pendingRequests = count
        loader.reset()
        loader.load(null, 0)
    }
}
