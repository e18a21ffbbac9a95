package com.velvovik.mediation

import android.util.Log
import com.cleversolutions.ads.android.CAS

/** An object of the SDK that writes log lines under its own tag. */
interface DebugUnit {
    /** Prefix of the unit's log lines. */
    val logTag: String
}

/**
 * Every line is written under this one Android tag. The unit's logTag goes at the start of the
 * message.
 */
private const val LOG_TAG = "CAS.AI"

/**
 * WARN and ERROR always pass. Lower levels need debug mode or this tag enabled in the system log
 * settings.
 */
private fun isLevelEnabled(level: Int): Boolean =
    level >= Log.WARN || CAS.settings.debugMode || Log.isLoggable(LOG_TAG, level)

/**
 * True when a message of the level (an android.util.Log priority) is written: warnings and
 * errors always, other levels in the SDK's debug mode (CAS.settings.debugMode) or when the log
 * tag CAS.AI is enabled for them.
 */
fun DebugUnit.isDebugLogEnabled(level: Int): Boolean = isLevelEnabled(level)

/**
 * The name under which Java callers reach it.
 */
@JvmName("isDebugLogEnabledFor")
fun isDebugLogEnabled(unit: DebugUnit, level: Int): Boolean = unit.isDebugLogEnabled(level)

/** Writes "logTag: message" at the level when that level is enabled. */
fun DebugUnit.debug(message: String, debugLevel: Int) {
    debug(logTag, message, debugLevel)
}

@JvmName("debugFor")
fun debug(unit: DebugUnit, message: String, debugLevel: Int) {
    unit.debug(message, debugLevel)
}

fun debug(tag: String, message: String, debugLevel: Int) {
    // Messages are checked here, but the caller has already built the string.
    if (isLevelEnabled(debugLevel)) Log.println(debugLevel, LOG_TAG, "$tag: $message")
}
