package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.findClassOrNull
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.MediationSettings
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.debug

/**
 * One network of the registry: its adapter id, its id in the server configuration and its name.
 * The adapter is found by class name, com.velvovik.adapters.<name>Adapter, when first needed; a
 * network whose adapter is not in the build resolves to NullAdapter.
 */
internal class MediationNetwork(
    @JvmField val id: Int,
    @JvmField val serverId: Int,
    @JvmField val name: String
) {

    /**
     * Depends on the name only: a network "X" needs com.velvovik.adapters.XAdapter with a
     * no-argument constructor.
     */
    @JvmField
    val className = "com.velvovik.adapters.${name}Adapter"

    /** The adapter once resolved: the real one, or NullAdapter when it is not in the build. */
    @Volatile
    @JvmField
    var adapter: MediationAdapterBase? = null

    /** The adapter version the configuration asks for. */
    @JvmField
    var version: String = ""

    /**
     * The resolved adapter. With create unset an unresolved network gives NullAdapter and stays
     * unresolved.
     */
    fun getAdapter(create: Boolean): MediationAdapterBase {
        // Fast path without the lock; adapter is volatile.
        adapter?.let { return it }
        // Without create, nothing is loaded and adapter stays null.
        if (!create) return NullAdapter
        // One lock is shared by all networks.
        synchronized(lock) {
            // Checked again under the lock, so concurrent callers create a single adapter.
            adapter?.let { return it }
            val created = loadAdapter()
            // NullAdapter is stored as well, so a missing class is looked up only once.
            adapter = created
            return created
        }
    }

    private fun loadAdapter(): MediationAdapterBase {
        val type = findClassOrNull(className)
        if (type == null) {
            debug(SdkSettings, "$name: adapter $className not found, NullAdapter is used", Log.DEBUG)
            return NullAdapter
        }
        return try {
            // A constructor that fails also resolves to NullAdapter.
            val created = type.getDeclaredConstructor().newInstance() as MediationAdapterBase
            // The instance learns its id in the registry.
            created.config.adapterId = id
            debug(SdkSettings, "$name: registered ${type.name}", Log.DEBUG)
            created
        } catch (e: Throwable) {
            debug(SdkSettings, "$name: create adapter failed ${Log.getStackTraceString(e)}", Log.ERROR)
            NullAdapter
        }
    }

    /** The network's settings from the server configuration. */
    fun settings(): MediationSettings {
        val extras = adapter?.config?.extras
        // A copy, so later changes to the adapter's extras do not show here. It is empty before
        // the adapter is resolved.
        return MediationSettings(if (extras != null) HashMap(extras) else emptyMap())
    }

    override fun toString(): String = name

    companion object {
        @JvmField
        val lock = Any()

        /** The registry, indexed by adapter id; custom sources are added at their server id. */
        @JvmField
        val items = ArrayList<MediationNetwork?>()

        private fun add(id: Int, name: String): MediationNetwork {
            val network = MediationNetwork(id, id, name)
            // Pads with nulls so that each id is its own index; unused ids such as 2, 8 and 17
            // stay null.
            while (items.size <= id) items.add(null)
            items[id] = network
            return network
        }

        /** The placeholder for an unknown source; its adapter is NullAdapter. */
        @JvmField
        val empty = MediationNetwork(-1, -1, "Unknown").also { it.adapter = NullAdapter }

        @JvmField
        val unknownSource = MediationNetwork(-1, 29, "Unknown").also { it.adapter = NullAdapter }

        @JvmField
        val ADMOB = add(0, "AdMob")

        /**
         * The companion's fields and init blocks run in text order, filling items from id 0 up to
         * 31.
         */
        init {
            add(1, "Vungle")
            add(3, "Chartboost")
            add(4, "UnityAds")
        }

        @JvmField
        val MAX = add(5, "AppLovin")

        init {
            add(6, "SuperAwesome")
            add(7, "StartIO")
            add(9, "Facebook")
            add(10, "InMobi")
            add(11, "DTExchange")
            add(12, "MyTarget")
        }

        @JvmField
        val ENDLESS = add(13, "Endless")

        @JvmField
        val IRON_SOURCE = add(14, "IronSource")

        init {
            add(15, "Yandex")
            add(16, "HyprMX")
            add(18, "Smaato")
            add(19, "Bigo")
            add(20, "Ogury")
            add(21, "Madex")
            add(23, "Mintegral")
            add(24, "Pangle")
            add(25, "YsoNetwork")
            add(27, "Maticoo")
            add(29, "Verve")
        }

        /**
         * The highest id, so items ends with 32 slots.
         */
        @JvmField
        val LAST_PAGE = add(31, "LastPage")
    }
}
