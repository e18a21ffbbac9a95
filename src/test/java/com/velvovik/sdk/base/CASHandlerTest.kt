/*
 * Checks that CASHandler.main delays a job on the main looper by its millisecond argument. After
 * 99 ms of looper time neither job has run, at 100 ms only the uncancelled job has run, and
 * afterwards both report inactive.
 */
package com.velvovik.sdk.base

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CASHandlerTest {

    @Test
    fun delayedMainJobRunsOnceAndACancelledOneNever() {
        var runs = 0
        val kept = CASHandler.main(100) { runs++ }
        val cancelled = CASHandler.main(100) { runs += 10 }
        cancelled.cancelJob()

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99))
        assertEquals(0, runs)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(1, runs)
        assertFalse(kept.isJobActive)
        assertFalse(cancelled.isJobActive)
    }
}
