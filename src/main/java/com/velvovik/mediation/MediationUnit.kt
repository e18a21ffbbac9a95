package com.velvovik.mediation

/** An ad unit as the test suite shows it. */
interface MediationUnit {
    /** 1 and 2 loading, 6 to 8 skipped; other codes show cached or failed. */
    fun getStatusCode(): Int

    fun isAdCached(): Boolean

    fun getNetworkInfo(): MediationInfo

    fun getStatus(): String

    /** 0 floor, 1 bid. */
    fun getPriceAccuracy(): Int

    fun getCpm(): Double

    /** The network that serves the unit. */
    fun getNetwork(): String

    fun getVersionInfo(): String

    fun getError(): String

    fun toggleIgnoreMode()
}
