package com.velvovik.internal.mediation

import com.velvovik.internal.content.AdContentBase
import com.velvovik.internal.content.MediationAdData
import com.velvovik.internal.main.AppConfig
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError

internal abstract class SourceConfig : AdContentBase("") {

    @JvmField
    var adapterId: Int = 33

    @JvmField
    var appId: String = ""

    @JvmField
    var formatMask: Int = 0

    @Volatile
    @JvmField
    var initState: Int = 1

    @JvmField
    var error: AdError? = null

    override val logTag: String
        get() {
            val network = if (adapterId == 33) "Main"
            else "${MediationSdkFactory.getAdapter(adapterId).simpleName}Adapter"

            val init = if (initState == 10) " > Initialization"
            else ""
            return "$network$init"
        }

    override fun getParameter(key: String): Any? {
        return super.getParameter(key) ?: params?.getParameter(key)
    }

    fun resolveAppId(appConfig: AppConfig?, appParams: MediationUnitInfo?) {
        if (params == null) {
            // Params are only set once; later calls keep the first value.
            params = appParams ?: MediationAdData(appConfig, adapterId).info
        }
        if (appId.isEmpty()) {
            // Some adapters take the app id from a specific field; any of them that yields null
            // falls back to the generic "appid" parameter and then to an empty string.
            appId = when (adapterId) {
                0 -> appConfig?.primaryId
                1 -> getStrParameter("ApplicationID")
                4 -> getStrParameter("GameID")
                5 -> appConfig?.secondaryId
                10 -> getStrParameter("AccountID")
                28 -> getStrParameter("publisherId")
                else -> null
            } ?: getStrParameter("appid") ?: ""
        }
    }

    fun addFormat(format: AdFormat, ignoreHybrid: Boolean) {
        // Adding a format already in the mask is a no-op.
        if ((formatMask and format.bit) == format.bit) return
        if (!ignoreHybrid
            && getIntParameter(
                "hybrid_flow",
                when (adapterId) {
                    // These adapters default "hybrid_flow" to 1, so unless ignoreHybrid is set or
                    // the parameter is overridden to another value, the format is not added.
                    0, 1, 3, 19, 24, 27, 10, 11, 14, 15 -> 1

                    else -> 0
                }
            ) == 1
        ) {
            return
        }

        formatMask = formatMask or format.bit
    }

}
