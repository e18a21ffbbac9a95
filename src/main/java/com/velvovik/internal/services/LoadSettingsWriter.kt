package com.velvovik.internal.services

import android.content.SharedPreferences

/**
 * Remembers which formats and banner sizes the app loads for a CAS id, as bit masks in the
 * preferences, so that they are known before the first load of the next session.
 */
internal object LoadSettingsWriter {

    fun writeBannerSettings(prefs: SharedPreferences, sizeFlags: Int, casId: String) {
        addBits(prefs, "banner_sizes_$casId", sizeFlags)
        // Any banner size also marks the banner format, bit 1 of the formats mask.
        addBits(prefs, "formats_$casId", 1)
    }

    fun writeFormatSettings(prefs: SharedPreferences, formatBit: Int, casId: String) {
        addBits(prefs, "formats_$casId", formatBit)
    }

    private fun addBits(prefs: SharedPreferences, key: String, bits: Int) {
        val old = prefs.getInt(key, 0)
        // Bits are only ever added, never cleared. The preferences are written only when a new bit
        // appears.
        if (old or bits != old) prefs.edit().putInt(key, old or bits).apply()
    }
}
