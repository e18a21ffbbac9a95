/*
 * Fans settings out to the registered mediation networks and applies the server configuration to
 * their adapters. The mute and privacy setters walk MediationNetwork.items and notify only
 * adapters already initialized. A throwable from one adapter is logged and does not stop the loop.
 * Replacing adapters and clearing extras happen under MediationNetwork.lock, while each adapter's
 * extras are filled under its own config lock.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.JsonUtils
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASHandler
import org.json.JSONArray

internal object MediationSdkFactory {

    @JvmStatic
    fun setMuteSounds(muted: Boolean) {
        // Empty slots in items are skipped by the safe calls.
        for (network in MediationNetwork.items) {
            network?.adapter?.let { adapter ->
                try {
                    if (adapter.isInitialized) {
                        adapter.onMuteAdSoundsChanged(muted)
                    }
                } catch (ex: Throwable) {
                    debug(adapter, "Update mute sounds ${Log.getStackTraceString(ex)}", 5)
                }
            }
        }
    }

    /** Hands the user's privacy to every initialized adapter, as setMuteSounds does the sound. */
    @JvmStatic
    fun setUserPrivacy(privacy: MediationUserPrivacy) {
        for (network in MediationNetwork.items) {
            network?.adapter?.let { adapter ->
                try {
                    if (adapter.isInitialized) {
                        adapter.onUserPrivacyChanged(privacy)
                    }
                } catch (ex: Throwable) {
                    debug(adapter, "Update user privacy ${Log.getStackTraceString(ex)}", 5)
                }
            }
        }
    }

    @JvmStatic
    fun getNetwork(id: Int): MediationNetwork {
        // getOrNull yields null for a negative or past-end id, such as the -1 given to an entry
        // without "id"; that and a null slot both fall back to MediationNetwork.empty.
        return MediationNetwork.items.getOrNull(id) ?: MediationNetwork.empty
    }

    @JvmStatic
    fun findNetwork(name: String): MediationNetwork? {
        // Matches on name only, unlike disableAdapters, which also accepts className; the first
        // match in list order wins.
        MediationNetwork.items.forEach {
            if (it != null && it.name == name) {
                return it
            }
        }
        return null
    }

    /**
     * Disable to warm up the Adapter to not being able to send a Request to it.
     *
     * @param classNames List of Adapter simple or full class names.
     */
    @JvmStatic
    fun disableAdapters(classNames: List<String>, disabledBy: String) {
        synchronized(MediationNetwork.lock) {
            for (className in classNames) {
                for (network in MediationNetwork.items) {
                    if (network != null &&
                        (network.name == className || network.className == className)
                    ) {
                        debug(
                            SdkSettings,
                            "${network.name} Adapter disabled by $disabledBy",
                            3
                        )
                        // The break stops at the first network matching a name, so one name
                        // disables at most one network.
                        network.adapter = NullAdapter
                        break
                    }
                }
            }
        }
    }

    @JvmStatic
    fun configureAdapters(serverConfigs: JSONArray?) {
        synchronized(MediationNetwork.lock) {
            for (network in MediationNetwork.items) {
                // Extras are cleared first, so a network absent from the new array keeps no old
                // server settings; with a null array no adapter has extras.
                network?.adapter?.config?.extras = null
            }
        }
        if (serverConfigs == null) return

        for (i in 0 until serverConfigs.length()) {
            try {
                // Ignore wrong objects
                val networkConfig = serverConfigs.optJSONObject(i) ?: continue
                val adapterId = networkConfig.optInt("id", -1)

                val adapter = getNetwork(adapterId).getAdapter(false)
                // Entries whose id resolves to NullAdapter get no settings.
                if (adapter == NullAdapter) continue
                synchronized(adapter.config.lock) {
                    // Extras are non-null here when an earlier entry in this array had the same
                    // id; its keys are merged in lower case, and equal keys take the later value.
                    if (adapter.config.extras != null) {
                        for (key in networkConfig.keys()) {
                            adapter.config.extras!![key.lowercase()] = networkConfig[key]
                        }
                    } else {
                        adapter.config.extras = JsonUtils.toMap(networkConfig)
                    }
                }
            } catch (ex: Throwable) {
                // A failing entry is logged and the loop goes on with the next one.
                ErrorLogger.log(ex, StringBuilder("Configure adapter "), SdkSettings, 6)
            }
        }
    }

    @JvmStatic
    fun setMuteSoundsAsync(muted: Boolean) {
        // The mute change runs later on the CASHandler, not on the caller's thread.
        CASHandler.post {
            setMuteSounds(muted)
        }
    }
}
