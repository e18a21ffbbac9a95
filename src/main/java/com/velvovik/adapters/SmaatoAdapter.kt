/*
 * Registers Smaato as a mediation adapter with no SDK setup of its own. initAds reports success at
 * once, the version and interstitial activity come from the Smaato SDK, and getIntegrationError
 * warns when IronSource is not an active network.
 */
package com.velvovik.adapters

import android.content.Context

import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationInitAdRequest
import com.cleversolutions.ads.AdNetwork
import com.smaato.sdk.core.SmaatoSdk
import com.smaato.sdk.interstitial.view.InterstitialAdActivity

class SmaatoAdapter : MediationAdapterBase() {

    override fun getSDKVersion(): String = SmaatoSdk.getVersion()
    override fun getAdapterVersion(): String = "22.7.2.0"

    override fun getActivityClass(): Class<*> = InterstitialAdActivity::class.java

    override fun supportBidding(): Int = 10255

    override fun getIntegrationError(context: Context): String? {
        if (!AdNetwork.isActiveNetwork("IronSource")) {
            return "To increase your revenue from the Smaato,\n" +
                    "you need to integrate the IronSource adapter"
        }
        // Null means no integration message, returned whenever IronSource is active.
        return null
    }

    override fun initAds(request: MediationInitAdRequest) {
        request.onSuccess()
    }
}
