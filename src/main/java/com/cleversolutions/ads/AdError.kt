package com.cleversolutions.ads

/**
 * An error of an ad operation: a numeric code and a message. A missing message is described
 * from the code, so [message] is never null.
 *
 * Codes: 0 internal error, 1 not ready or expired, 2 unit not available, 3 no fill,
 * 6 reached cap, 7 not initialized, 8 timeout, 9 no connection, 10 invalid configuration,
 * 11 interval not yet passed, 12 another fullscreen ad is shown, 13 no activity or the app is
 * not in the foreground.
 */
open class AdError(val code: Int, message: String?) {

    constructor(code: Int) : this(code, null)

    /**
     * A message alone gives code 0, the internal error.
     */
    constructor(message: String?) : this(0, message)

    /**
     * Null falls back to the code's text: AdError(3) prints as "No Fill (3)".
     */
    val message: String = message ?: describe(code)

    override fun toString(): String = "$message ($code)"

    companion object {
        /**
         * NOT_READY and EXPIRED share code 1; only their messages tell them apart.
         */
        @JvmField
        val NOT_READY = AdError(1, "Ad are not ready")

        @JvmField
        val EXPIRED = AdError(1, "Ad expired")

        @JvmField
        val NO_FILL = AdError(3)

        @JvmField
        val REACHED_CAP = AdError(6)

        @JvmField
        val NOT_INITIALIZED = AdError(7)

        @JvmField
        val TIMEOUT = AdError(8)

        @JvmField
        val NO_CONNECTION = AdError(9)

        /**
         * Codes 4 and 5 have no text of their own and read as "Error code 5".
         */
        private fun describe(code: Int): String = when (code) {
            0 -> "Internal error"
            1 -> "Ad are not ready"
            2 -> "Ad unit not available"
            3 -> "No Fill"
            6 -> "Reached cap for user"
            7 -> "Not initialized"
            8 -> "Timeout"
            9 -> "No internet connection detected"
            10 -> "Invalid configuration"
            11 -> "Interval between impressions has not yet passed"
            12 -> "Another fullscreen ad is already displayed"
            13 -> "Application is not in the foreground"
            else -> "Error code $code"
        }
    }
}
