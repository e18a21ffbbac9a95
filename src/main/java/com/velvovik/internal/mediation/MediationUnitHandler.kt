package com.velvovik.internal.mediation

import com.velvovik.mediation.DebugUnit

/**
 * A group of units that load for one loader: the waterfall or the bidding auction. Units report
 * their results here, and the loader reports the winner and the loss.
 */
internal interface MediationUnitHandler : DebugUnit {
    /**
     * Units are read by index, from 0 until size.
     */
    val size: Int

    operator fun get(index: Int): MediationAdUnitWrapper

    fun onUnitResult(unit: MediationAdUnitWrapper, success: Boolean)

    /**
     * loser may be null.
     */
    fun onWin(winner: MediationAdUnitWrapper, loser: MediationAdUnitWrapper?)

    fun onLoss(winner: MediationAdUnitWrapper)
}
