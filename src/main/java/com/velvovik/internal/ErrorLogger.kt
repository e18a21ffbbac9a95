package com.velvovik.internal

import android.util.Log
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.debug

internal object ErrorLogger {

    /**
     * Appends the stack trace of the throwable to the message and logs it through the unit.
     */
    @JvmStatic
    fun log(error: Throwable, message: StringBuilder, unit: DebugUnit, level: Int) {
        // Appends to the caller's builder in place, right after its text, so any separator must
        // already be there.
        message.append(Log.getStackTraceString(error))
        unit.debug(message.toString(), level)
    }
}
