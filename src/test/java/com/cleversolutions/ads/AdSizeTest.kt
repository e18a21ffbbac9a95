/*
 * Checks how findClosestSize maps inline banner sizes to the standard sizes.
 */
package com.cleversolutions.ads

import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdSizeTest {

    @Test
    fun closestSizeFollowsTheHeightThresholdsOfTheUnitKeys() {
        // 250 is the boundary: at width 320, height 250 maps to MEDIUM_RECTANGLE and 249 falls to
        // BANNER.
        assertSame(AdSize.MEDIUM_RECTANGLE, AdSize.getInlineBanner(320, 250).findClosestSize())
        assertSame(AdSize.BANNER, AdSize.getInlineBanner(320, 249).findClosestSize())
        assertSame(AdSize.LEADERBOARD, AdSize.getInlineBanner(728, 90).findClosestSize())
        val small = AdSize.getInlineBanner(320, 49)
        // Height 49 gets no standard size, so the same instance comes back.
        assertSame(small, small.findClosestSize())
    }
}
