package com.velvovik.mediation

/** The parsed settings of an ad unit. */
class MediationSettings(val values: Map<String, Any?>) {

    /** The value as a number; def when the key is unset or holds no number. */
    fun getIntParameter(key: String, def: Int): Int = when (val value = values[key]) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: def
        else -> def
    }
}
