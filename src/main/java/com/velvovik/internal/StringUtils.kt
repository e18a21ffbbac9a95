package com.velvovik.internal

internal object StringUtils {

    /**
     * Starts a log message builder that already ends with the separator, ready for a detail to be
     * appended.
     */
    @JvmStatic
    fun withTrailing(text: String, separator: Char): StringBuilder {
        // For example ("Load failed", ':') gives "Load failed:".
        return StringBuilder(text).append(separator)
    }
}
