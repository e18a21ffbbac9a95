package com.velvovik.testsuit

import com.velvovik.internal.services.SdkSettings
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Locale

internal object TestSuitUtils {
    /**
     * "0.0###" keeps one to four decimals and uses a dot in every locale: 1.5 prints "1.5" and
     * 0.123456 prints "0.1235".
     */
    fun getPriceFormat(): NumberFormat = DecimalFormat("0.0###", DecimalFormatSymbols(Locale.US))

    /** Whether the user chose "Don't show again" on the lifecycle checklist. */
    fun isLifecycleHidden(): Boolean = preferences().getBoolean("lifecycle_hidden", false)

    fun setLifecycleHidden(hidden: Boolean) {
        preferences().edit().putBoolean("lifecycle_hidden", hidden).apply()
    }

    private fun preferences() =
        SdkSettings.contextService.getContext().getSharedPreferences("casTestSuit", 0)
}
