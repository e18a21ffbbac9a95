package com.velvovik.mediation.api

import com.cleversolutions.ads.AdError
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.MediationInfo

/** An ad unit of the waterfall or the auction, with its live state. */
interface MediationInternalEventUnit : DebugUnit {
    /** 1 and 2 loading, 10 and 11 loaded, 15 failed, 16 ignored. */
    fun getStatus(): Int

    fun isAdCached(): Boolean

    fun getNetworkInfo(): MediationInfo

    fun getVersionInfo(): String

    fun getError(): AdError?

    fun getCostPerMille(): Double

    /**
     * The precision code of the price that getCostPerMille returns.
     */
    fun getRevenuePrecision(): Int

    fun getSourceName(): String

    /** Switches the unit between ignored and available. */
    fun toggleIgnoreMode()

    /** Drops the unit's bid; a unit that keeps bid state clears it in its override. */
    fun clearBid() {
    }
}
