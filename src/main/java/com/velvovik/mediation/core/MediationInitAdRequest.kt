package com.velvovik.mediation.core

import com.velvovik.mediation.MediationInfo

/** The request that initializes an adapter; the adapter completes it once. */
interface MediationInitAdRequest : MediationAdRequest {
    /** The network's app id; may be empty. */
    val appID: String

    /** The units of the network in the configuration. */
    val configurations: List<MediationInfo>

    /**
     * Whether debug logging was asked for in this initialization.
     */
    val isDebugLogsEnabled: Boolean

    /** The app id; when it is empty, reports error 10 and gives null. */
    fun requireAppID(): String?

    fun onSuccess()
}
