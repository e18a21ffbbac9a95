package com.velvovik.internal.content

import com.velvovik.internal.main.AdPriorityConfig
import com.velvovik.internal.mediation.MediationUnitInfo

/**
 * Yields the units whose network matches sourceId and that have a positive price in at least one
 * format. A null configuration yields nothing.
 */
internal class NetworkUnitIterator(
    @JvmField val config: AdPriorityConfig?,
    @JvmField val sourceId: Int
) : Iterator<MediationUnitInfo> {

    /**
     * Position in config.units of the next unit to examine.
     */
    @JvmField
    var index = 0

    @JvmField
    var nextUnit: MediationUnitInfo? = null

    /**
     * Finds the first match up front so hasNext works before any next() call.
     */
    init {
        advance()
    }

    override fun hasNext(): Boolean {
        return nextUnit != null
    }

    override fun next(): MediationUnitInfo {
        // Throws NullPointerException when no unit is left; call hasNext first.
        val res = nextUnit!!
        advance()
        return res
    }

    /**
     * Moves to the next unit of the source that has a positive price in any format.
     */
    fun advance() {
        // Cleared first, so hasNext reads false once the units run out.
        nextUnit = null
        val config = config ?: return

        while (index < config.units.size) {
            val unit = config.units[index++]
            if (unit.source.id == this.sourceId) {
                // Each entry is one format's price list, indexed like config.units; a null entry
                // is a format without prices.
                for (priority in config.formatPrices) {
                    if (priority == null) continue
                    // index was already incremented, so index - 1 is the position of the current
                    // unit. Price lists shorter than the unit list count as no price.
                    val price = priority.getOrNull(index - 1) ?: continue
                    if (price > 0f) {
                        nextUnit = unit
                        return
                    }
                }
            }
        }
    }

}
