package com.cleversolutions.ads

/** Names and ids of the ad networks. */
object AdNetwork {
    /**
     * The index is the network id and null marks an unused id, so entries must never be reordered
     * or removed.
     */
    private val names = arrayOf(
        "AdMob", "Vungle", null, "Chartboost", "UnityAds", "AppLovin", "SuperAwesome",
        "StartIO", null, "Facebook", "InMobi", "DTExchange", "MyTarget", null, "IronSource",
        "Yandex", "HyprMX", null, "Smaato", "Bigo", "Ogury", "Madex", null, "Mintegral",
        "Pangle", "YsoNetwork", null, "Maticoo", null, "Verve", "DSPExchange", null,
        "CustomNetwork", "CAS"
    )

    /** The display name of a network id; an unknown id gives its number. */
    @JvmStatic
    fun getDisplayName(networkId: Int): String =
        names.getOrNull(networkId) ?: networkId.toString()

    /** The id of a network name (case is ignored); an unknown name gives 32, a custom network. */
    @JvmStatic
    fun getAdapterId(name: String): Int {
        // Null slots never match; an unknown name gives 32, the index of CustomNetwork.
        val index = names.indexOfFirst { it.equals(name, ignoreCase = true) }
        return if (index < 0) 32 else index
    }

    /** True when the adapter of the named network is in the app. */
    @JvmStatic
    fun isActiveNetwork(name: String): Boolean {
        return try {
            // The class name is built from the given name; an unknown name simply gives false.
            Class.forName("com.velvovik.adapters.${name}Adapter")
            true
        } catch (_: Throwable) {
            false
        }
    }
}
