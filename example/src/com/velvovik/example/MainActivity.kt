package com.velvovik.example

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS

/**
 * The host app's part: builds a manager for its CAS id and shows every callback of the SDK.
 * Extras: "cas_id" (the app's CAS id), "test_mode", and "cas_config_url", the configuration
 * service the SDK asks.
 */
class MainActivity : Activity() {

    lateinit var manager: MediationManager
    private lateinit var logView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.example_main)
        logView = findViewById<TextView>(R.id.example_log)!!
        CAS.settings.debugMode = true

        val builder = CAS.buildManager()
            .withCasId(intent.getStringExtra("cas_id") ?: "com.example.app")
            .withAdTypes(AdType.Banner, AdType.Interstitial, AdType.Rewarded)
            .withTestAdMode(intent.getBooleanExtra("test_mode", false))
            .withConsentFlow(
                ConsentFlow().withUIContext(this)
                    .withDismissListener { show("onConsentFlowDismissed: status=$it") }
            )
            .withCompletionListener { config ->
                show(
                    "onCASInitialized: error=${config.error}, errorCode=${config.errorCode}, " +
                            "countryCode=${config.countryCode}, consentRequired=${config.isConsentRequired}, " +
                            "manager=${config.manager.managerID}"
                )
            }
        intent.getStringExtra("cas_config_url")?.let { builder.withMediationExtras("cas_config_url", it) }
        manager = builder.build(this)
        show("Manager built: ${manager.managerID} (SDK ${CAS.getSDKVersion()})")
    }

    private fun show(line: String) {
        Log.i("Example", line)
        logView.append(line + "\n")
    }
}
