/*
 * Collects initialization options through chained setters and turns them into a MediationManager
 * in build. build first rejects a secondary process and an empty ID, unless test mode substitutes
 * "demo". It then reuses the manager of an adapter already registered for the ID or creates a new
 * one, and publishes it as CAS.manager. The remaining setup runs later in a block posted to
 * CASHandler, so the manager is returned before that work happens: copying extras and the
 * framework name into SdkSettings, initializing settings, adjusting the pending consent flow,
 * applying test mode, registering the completion listener and starting the adapter's initializer.
 */
package com.velvovik.internal.mediation

import android.app.Activity
import android.content.Context
import android.util.Log
import com.velvovik.internal.services.SdkSettings
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.debug
import com.velvovik.sdk.CASUtilities
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.main.MainAdFactory

class CASManagerBuilder : CAS.ManagerBuilder {

    /**
     * Bitmask of enabled ad types, built by OR-ing AdType flags or set directly as a raw value.
     */
    @JvmField
    var enabledAdTypes = 0
    /**
     * Empty until set; build replaces it with "demo" in test mode and rejects it otherwise.
     */
    @JvmField
    var casId: String = ""
    @JvmField
    var testAdMode = false
    @JvmField
    var initListener: InitializationListener? = null
    @JvmField
    var consentFlow: ConsentFlow? = null
    /**
     * Copied into SdkSettings.mediationExtras inside the posted block; a repeated key keeps its
     * last value.
     */
    @JvmField
    val mediationExtras = HashMap<String, String>()
    /**
     * Used only when non-null; the version is appended only if it is also set.
     */
    @JvmField
    var frameworkName: String? = null
    @JvmField
    var frameworkVersion: String? = null

    override fun withCasId(casId: String): CAS.ManagerBuilder {
        this.casId = casId
        return this
    }

    override fun withManagerId(managerId: String) = withCasId(managerId)

    override fun withTestAdMode(testAdMode: Boolean): CAS.ManagerBuilder {
        this.testAdMode = testAdMode
        return this
    }

    /**
     * Starts from zero, so each call replaces the types from earlier calls, and calling it with no
     * arguments leaves a mask of 0.
     */
    override fun withAdTypes(vararg adTypes: AdType): CAS.ManagerBuilder {
        enabledAdTypes = 0
        for (type in adTypes) {
            enabledAdTypes = enabledAdTypes or type.toFlag()
        }
        return this
    }

    /**
     * Takes a raw mask and overwrites whatever withAdTypes built.
     */
    override fun withEnabledAdTypes(types: Int): CAS.ManagerBuilder {
        enabledAdTypes = types
        return this
    }

    override fun withCompletionListener(listener: InitializationListener): CAS.ManagerBuilder {
        initListener = listener
        return this
    }

    override fun withConsentFlow(flow: ConsentFlow): CAS.ManagerBuilder {
        consentFlow = flow
        return this
    }

    override fun withMediationExtras(key: String, value: String): CAS.ManagerBuilder {
        mediationExtras[key] = value
        return this
    }

    override fun withFramework(name: String, version: String): CAS.ManagerBuilder {
        frameworkName = name
        frameworkVersion = version
        return this
    }

    /**
     * Writes the global targeting options at once rather than at build time.
     */
    override fun withUserID(userID: String): CAS.ManagerBuilder {
        CAS.targetingOptions.userID = userID
        return this
    }

    override fun initialize(context: Activity): MediationManager {
        return build(context)
    }

    override fun initialize(context: Context): MediationManager {
        return build(context)
    }

    override fun initialize(contextService: ContextService): MediationManager {
        // Prefers the current activity and falls back to the application context.
        return build(contextService.activityOrNull ?: contextService.application)
    }

    override fun build(context: Context): MediationManager {
        // In a secondary process nothing is registered: the init status is set to 4 and an
        // InvalidManager carrying the ID is returned.
        if (!CASUtilities.isMainProcess(context)) {
            Log.d(
                "CAS.AI",
                "Second process initialized!\n" +
                        "The second process could be created by services such as Yandex App Metric.\n" +
                        "The code in the Application.onCreate() method runs for each processes.\n" +
                        "Make sure the third party libraries is initialized in the main process only."
            )
            SdkSettings.initStatus = 4
            return InvalidManager(casId)
        }

        if (casId.isEmpty()) {
            // Test mode substitutes "demo", which later also turns on test mode through
            // applyTestMode.
            if (testAdMode) {
                casId = "demo"
            } else {
                val initialError = "The CAS ID cannot be empty. You can use " +
                        "`CAS.buildManager().withCasId(BuildConfig.APPLICATION_ID)` " +
                        "to set CAS ID for your application."
                SdkSettings.debug(initialError, Log.ERROR)
                // Without a listener the error can only be reported by throwing; with one, an
                // InvalidManager is delivered through onCASInitialized and also returned.
                if (initListener == null) {
                    throw RuntimeException(initialError)
                }
                val manager = InvalidManager("Invalid")
                initListener?.onCASInitialized(
                    InitialConfiguration(
                        "Not registered ID",
                        manager,
                        null,
                        false,
                        10
                    )
                )
                return manager
            }
        }

        // Reuses the manager of an adapter already registered for this ID, so building twice with
        // the same ID returns the same manager; otherwise a new one is created with the
        // enabled-types mask.
        val mainAdapter = MainAdFactory.findAdapter(casId)
        val finalManager = mainAdapter?.manager ?: MediationManagerImpl(casId, enabledAdTypes)

        // Published synchronously, before the posted setup below has run.
        CAS.manager = finalManager
        // Everything in this block runs later on CASHandler and reads the builder fields at that
        // time, so the caller holds the manager before settings, consent and the initializer are
        // set up.
        CASHandler.post {
            if (mediationExtras.isNotEmpty()) {
                for (entry in mediationExtras.entries) {
                    SdkSettings.mediationExtras[entry.key] = entry.value
                }
            }
            val frameworkName = frameworkName
            if (frameworkName != null) {
                val frameworkVersion = frameworkVersion
                // For example, name "abc" and version "12" give "abc_12"; take(25) then keeps at
                // most the first 25 characters.
                val frameName =
                    if (frameworkVersion != null) "${frameworkName}_${frameworkVersion}"
                    else frameworkName
                SdkSettings.frameworkName = frameName.take(25) // Limit to 25 chars
            }

            SdkSettings.initialize(context)

            // Apply the builder's consent flow options to the pending consent flow
            val consentManager = SdkSettings.consentManager
            val pendingFlow = consentManager.pendingFlow
            // Only a flow that is already pending is changed. A disabled builder flow drops it.
            // Otherwise a null listener, UI context or URL keeps the pending value, while
            // debugGeography and forceTesting are always copied.
            if (pendingFlow != null) {
                val consentFlow = consentFlow
                if (consentFlow != null) {
                    if (!consentFlow.isEnabled) {
                        consentManager.debug("Auto present disabled", Log.DEBUG)
                        consentManager.pendingFlow = null
                    } else {
                        val dismissListener = consentFlow.dismissListener
                        if (dismissListener != null) {
                            pendingFlow.dismissListener = dismissListener
                        }
                        val uiContext = consentFlow.uiContext
                        if (uiContext != null) {
                            pendingFlow.uiContext = uiContext
                        }
                        val privacyPolicyUrl = consentFlow.privacyPolicyUrl
                        if (privacyPolicyUrl != null) {
                            pendingFlow.privacyPolicyUrl = privacyPolicyUrl
                        }
                        pendingFlow.debugGeography = consentFlow.debugGeography
                        pendingFlow.forceTesting = consentFlow.forceTesting
                    }
                }
            }

            // Also true for a reused manager whose ID is "demo", even when testAdMode is false.
            SdkSettings.applyTestMode(testAdMode || finalManager.casId == "demo")

            val mainAdAdapter = MainAdFactory.getOrCreate(finalManager.casId)
            mainAdAdapter.manager = finalManager
            val initListener = initListener
            if (initListener != null) {
                // The list is created lazily and the listener is appended, so listeners added by
                // earlier builds for the same ID remain in it.
                if (mainAdAdapter.initListeners == null) {
                    mainAdAdapter.initListeners = ArrayList()
                }
                mainAdAdapter.initListeners?.add(initListener)
            }

            // createInitializer may return null, in which case no initialization is started here.
            val config = mainAdAdapter.config.createInitializer(finalManager.casId, null)
            config?.initialize()
        }
        return finalManager
    }
}
