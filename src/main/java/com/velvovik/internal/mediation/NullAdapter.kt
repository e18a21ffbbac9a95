package com.velvovik.internal.mediation

import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationInitAdRequest
import com.cleversolutions.ads.AdError

/**
 * Stands for a network whose adapter is not in the build: it never initializes, and the base
 * loaders report every format as not supported.
 */
internal object NullAdapter : MediationAdapterBase() {

    override fun getSDKVersion(): String = ""

    override fun getAdapterVersion(): String = ""

    override fun initAds(request: MediationInitAdRequest) {
        // The initialization always fails with code 7.
        request.onFailure(AdError(7, "Adapter not integrated"))
    }

    /**
     * Always reports not initialized, whatever initAds was asked.
     */
    override fun isInitialized(): Boolean = false
}
