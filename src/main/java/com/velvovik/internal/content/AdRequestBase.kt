package com.velvovik.internal.content

/**
 * Parameter holder under requests and unit infos. The settings map is read and written under
 * settingsLock; a holder whose map is still null gets one chance to parse its settings first.
 */
internal abstract class AdRequestBase(settings: MutableMap<String, Any?>?) {

    @JvmField
    val settingsLock = Any()

    @JvmField
    var settingsMap: MutableMap<String, Any?>? = settings

    open val parameterKeys: Set<Any?>
        get() = synchronized(settingsLock) {
            // parseSettings may leave the map null, and then every reader sees no parameters.
            if (settingsMap == null) parseSettings()
            // A copy is returned, so callers can iterate it outside the lock.
            settingsMap?.keys?.toHashSet() ?: emptySet()
        }

    /**
     * Fills settingsMap from the holder's own source; the base has none.
     */
    open fun parseSettings() {}

    open fun getParameter(key: String): Any? = findParameter(key)

    /**
     * Reads this holder's own map only, without the fallbacks that getParameter overrides add.
     */
    fun findParameter(key: String): Any? {
        synchronized(settingsLock) {
            if (settingsMap == null) parseSettings()
            return settingsMap?.get(key)
        }
    }

    fun setParameter(key: String, value: Any?) {
        synchronized(settingsLock) {
            if (settingsMap == null) parseSettings()
            // The map is created when parsing produced none, so a set value is always stored.
            val map = settingsMap ?: HashMap<String, Any?>().also { settingsMap = it }
            map[key] = value
        }
    }

    /**
     * Any stored value is converted with toString, e.g. 5 becomes "5".
     */
    fun getStrParameter(key: String): String? = getParameter(key)?.toString()

    fun getIntParameter(key: String, def: Int): Int {
        // Numbers are truncated, e.g. 2.9 gives 2. Unparsable strings and other types give def.
        return when (val value = getParameter(key)) {
            is Number -> value.toInt()
            is String -> value.toIntOrNull() ?: def
            else -> def
        }
    }

    /**
     * Null when the key is unset or holds no boolean, so the caller keeps its own default.
     */
    fun getBoolParameter(key: String): Boolean? {
        // Numbers are truncated first, so 0.5 is false. Strings must be exactly "true" or "false".
        return when (val value = getParameter(key)) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value.toBooleanStrictOrNull()
            else -> null
        }
    }
}
